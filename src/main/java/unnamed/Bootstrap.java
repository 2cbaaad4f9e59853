/*
 * Keeps every unit, flame and rubble record of the board in static arrays and applies the rules of
 * play to them: stepping by keys or along breadth-first paths, doors, storm bolter fire, close
 * assault, overwatch, the heavy flamer, blip reveals, and the computer's choice of action for
 * either side. Actions only start things: they pay action points through pay, set pixel offsets or
 * action frames, and set actionInProgress. Each call to update counts those down, calls arrive
 * when a step lands, runs the overwatch check after a Genestealer's action, and feeds the next
 * cell of a stored path. init must run first, because every other method indexes the arrays it
 * allocates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Bootstrap {
    // units[i]: [0] type (0 none, 1 Terminator, 2 Genestealer, 3 blip, 4 CAT), [1],[2] cell, [3] facing 0..3
    // (up, right, down, left), [4] sprite variant, [5],[6] pixel offset of a step, [7] frames of an action
    // shown, [8] action points, [9] overwatch, [10] flamer fuel, [11] Genestealers in a blip,
    // [12] sprite sequence of the action, [13] new reinforcement, [14] storm bolter jammed,
    // [15] step last fired at on overwatch, [25] heavy flamer
    public static int[][] units;
    /**
     * One row per flame: column, row and turns left to burn. A row whose column is 0 counts as
     * free for burn and startTurn.
     */
    public static int[][] flames;
    /**
     * Cells blown apart by destroy, filled up to its 40 rows; rubbleCount is how many rows are in
     * use.
     */
    public static int[][] rubble;
    public static int rubbleCount;

    /**
     * A pending overwatch shot, set up by checkOverwatch. While it is set, update does nothing
     * after the animation countdown.
     */
    public static boolean sequenceActive;
    /**
     * Both sequence counters are reset to 0 by checkOverwatch and are not otherwise read in this
     * class.
     */
    public static int sequenceStep;
    public static int sequenceTimer;
    /**
     * The overwatch Terminator that will fire in runSequenceStep.
     */
    public static int sequenceUnit = -1;
    /**
     * The Genestealer that overwatch shot is aimed at.
     */
    public static int pendingTarget = -1;

    public static boolean commandPointsActive;
    /**
     * A die roll made by prepareSideTurn. available adds it to a Terminator's action points only
     * while commandPointsActive is set.
     */
    public static int commandPoints;
    /**
     * Set by any step, action frame or unfinished path, and rebuilt from false at the start of
     * every update. Each action method refuses to start while it is true.
     */
    public static boolean actionInProgress;

    /**
     * Facing 0 to 3 is up, right, down, left; y grows downward, so up is DY -1.
     */
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DY = {-1, 0, 1, 0};
    /**
     * The four orthogonal neighbours, then the four diagonals; reveal places Genestealers around a
     * blip in this order.
     */
    private static final int[] NX = {0, 1, 0, -1, 1, 1, -1, -1};
    private static final int[] NY = {-1, 0, 1, 0, -1, 1, 1, -1};

    /**
     * Slot filled by the latest successful spawnUnit, read back by reveal.
     */
    private static int spawned;
    /**
     * The Genestealer whose action has just ended; update checks it against every overwatch
     * Terminator.
     */
    private static int watchUnit = -1;
    /**
     * Slot returned last by nextUnit or previousUnit, the starting point when they are passed -1.
     */
    private static int lastUnit = -1;
    /**
     * Counts finished actions. A Terminator stores the count in [15] when it fires on overwatch,
     * so it fires once per action at most.
     */
    private static int moveSerial;
    /**
     * Dice of the latest fire call, kept so runSequenceStep can check for a double.
     */
    private static int roll1;
    private static int roll2;
    /**
     * Steps from the flooded unit's cell, indexed [y][x]; -1 means not reached.
     */
    private static int[][] dist = new int[64][64];
    /**
     * 4096 entries equal the 64 × 64 cells, and flood queues each cell once, so the queue cannot
     * overflow.
     */
    private static int[] queue = new int[4096];
    /**
     * Path stored by tryMove: the walking unit, its cells in order, their count, and how many have
     * been walked.
     */
    private static int pathUnit = -1;
    private static int[] pathX = new int[64];
    private static int[] pathY = new int[64];
    private static int pathLen;
    private static int pathPos;
    /**
     * Best goal found by goal since the caller set goalDist to -1.
     */
    private static int goalX;
    private static int goalY;
    private static int goalDist;

    public static void init() {
        // 30 unit slots of 26 fields. flames has the same 30 rows because resetUnits and startTurn
        // clear it in the same loop.
        units = new int[30][26];
        flames = new int[30][3];
        rubble = new int[40][2];
    }

    /**
     * Empties every slot and flame and drops any pending path, overwatch shot and command points.
     * Rubble rows are only forgotten by zeroing rubbleCount.
     */
    public static void resetUnits() {
        for (int i = 0; i < units.length; ++i) {
            for (int j = 0; j < units[i].length; ++j) {
                units[i][j] = 0;
            }
            flames[i][0] = 0;
            flames[i][1] = 0;
            flames[i][2] = 0;
        }
        rubbleCount = 0;
        sequenceActive = false;
        sequenceUnit = -1;
        pendingTarget = -1;
        commandPoints = 0;
        commandPointsActive = false;
        actionInProgress = false;
        watchUnit = -1;
        pathLen = 0;
        pathPos = 0;
    }

    /**
     * Fails if the cell is a wall, door, target object, flame or unit, or if all 30 slots are
     * taken. Facing -1 chooses the most open direction and marks a new reinforcement for
     * settleSpawns. params is read only for Terminators (sprite variant; variant 2 carries the
     * heavy flamer) and blips (Genestealer count), so reveal can pass null for Genestealers.
     */
    public static boolean spawnUnit(int type, int x, int y, int facing, int[] params) {
        if (!isCellFree(x, y)) {
            return false;
        }
        for (int i = 0; i < units.length; ++i) {
            if (units[i][0] == 0) {
                // The whole row is cleared, so nothing is left over from a dead unit that held the
                // slot.
                for (int j = 0; j < units[i].length; ++j) {
                    units[i][j] = 0;
                }
                units[i][0] = type;
                units[i][1] = x;
                units[i][2] = y;
                units[i][3] = facing >= 0 ? facing : openFacing(x, y);
                if (type == 1) {
                    units[i][4] = params[0];
                    units[i][25] = params[0] == 2 ? 1 : 0;
                } else if (type == 3) {
                    units[i][11] = params[0];
                }
                units[i][13] = facing == -1 ? 1 : 0;
                spawned = i;
                initUnit(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Terminators get 4 action points and all others 6. Overwatch and a jam are cleared, and a
     * heavy flamer is refilled to MissionController.limits[5].
     */
    public static void initUnit(int i) {
        if (units[i][0] == 0) {
            return;
        }
        units[i][8] = units[i][0] == 1 ? 4 : 6;
        units[i][9] = 0;
        units[i][14] = 0;
        if (units[i][25] == 1) {
            units[i][10] = MissionController.limits[5];
        }
    }

    // the direction with the longest open run from a cell
    private static int openFacing(int x, int y) {
        // Counts up to 10 walkable cells in each direction. The strict comparison keeps the
        // earlier direction on ties. For example, runs of 2 up, 5 right, 5 down and 0 left give
        // right (1); a fully enclosed cell gives up (0).
        int best = 0;
        int bestRun = -1;
        for (int d = 0; d < 4; ++d) {
            int run = 0;
            while (run < 10 && walkable(x + DX[d] * (run + 1), y + DY[d] * (run + 1))) {
                ++run;
            }
            if (run > bestRun) {
                bestRun = run;
                best = d;
            }
        }
        return best;
    }

    private static boolean walkable(int x, int y) {
        // Outside the 64 × 64 map nothing is walkable. Codes 0, 7 (closed door) and 11 (target
        // object) block; all other codes are floor.
        if (x < 0 || y < 0 || x > 63 || y > 63) {
            return false;
        }
        int c = MissionController.mapCells[y][x];
        return c != 0 && c != 7 && c != 11;
    }

    /**
     * A flame counts only while it has turns left.
     */
    private static boolean burning(int x, int y) {
        for (int i = 0; i < flames.length; ++i) {
            if (flames[i][0] == x && flames[i][1] == y && flames[i][2] > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first live slot on the cell. CATs and blips count too, so they block movement
     * and sight like soldiers.
     */
    public static int unitAt(int x, int y) {
        for (int i = 0; i < units.length; ++i) {
            if (units[i][0] != 0 && units[i][1] == x && units[i][2] == y) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Used where a unit is created. It never accepts a CAT's cell, unlike canEnter below.
     */
    public static boolean isCellFree(int x, int y) {
        return walkable(x, y) && !burning(x, y) && unitAt(x, y) == -1;
    }

    // a free cell, or the CAT's cell for a Terminator, who picks it up
    private static boolean canEnter(int u, int x, int y) {
        if (!walkable(x, y) || burning(x, y)) {
            return false;
        }
        int v = unitAt(x, y);
        return v == -1 || units[v][0] == 4 && units[u][0] == 1;
    }

    /**
     * Refills the action points of both sides and takes one turn off each flame. burn lights
     * flames with 1 turn, so a flame goes out at the first startTurn after it was lit.
     */
    public static void startTurn() {
        for (int i = 0; i < units.length; ++i) {
            if (units[i][0] != 0) {
                units[i][8] = units[i][0] == 1 ? 4 : 6;
            }
            if (flames[i][0] != 0 && --flames[i][2] <= 0) {
                flames[i][0] = 0;
                flames[i][1] = 0;
                flames[i][2] = 0;
            }
        }
    }

    public static void prepareSideTurn() {
        // New command points for the side about to move; they stay unusable until
        // commandPointsActive is set elsewhere. Overwatch from the previous side turn is cleared
        // for every unit.
        commandPoints = GameResources.randomBelow(6) + 1;
        commandPointsActive = false;
        for (int i = 0; i < units.length; ++i) {
            units[i][9] = 0;
        }
    }

    /**
     * Turns each newly spawned blip toward its first step on the way to a Terminator. Its facing
     * stays as it was when it is already beside one (0) or none can be reached (-1).
     */
    public static void settleSpawns() {
        for (int i = 0; i < units.length; ++i) {
            if (units[i][0] == 3 && units[i][13] == 1) {
                units[i][13] = 0;
                if (seekTerminator(i) > 0) {
                    units[i][3] = firstStep(i);
                }
            }
        }
    }

    /**
     * Drops any path, stored unit and overwatch watch, snaps every unit to its cell with no action
     * frames, and reveals each blip a Terminator can see. The reveal does not take the new
     * Genestealers' action points.
     */
    public static void refresh() {
        lastUnit = -1;
        pathLen = 0;
        pathPos = 0;
        watchUnit = -1;
        for (int i = 0; i < units.length; ++i) {
            units[i][5] = 0;
            units[i][6] = 0;
            units[i][7] = 0;
            if (units[i][0] == 3 && seenByTerminator(units[i][1], units[i][2])) {
                reveal(i, false);
            }
        }
    }

    private static boolean mySide(int i, boolean marines) {
        // CATs belong to neither side, so unit cycling skips them.
        return marines ? units[i][0] == 1 : units[i][0] == 2 || units[i][0] == 3;
    }

    // -1 goes on from the unit returned last
    public static int nextUnit(boolean marines, int after) {
        // Searches forward from the slot after after and wraps round. With no usable lastUnit, -1
        // starts at slot 0, because (-1 + 1 + 30) % 30 is 0. A side with a single unit gets that
        // unit back, and a side with none gets -1.
        if (after < 0 && lastUnit >= 0 && mySide(lastUnit, marines)) {
            after = lastUnit;
        }
        for (int k = 1; k <= units.length; ++k) {
            int i = (after + k + units.length) % units.length;
            if (mySide(i, marines)) {
                return lastUnit = i;
            }
        }
        return -1;
    }

    public static int previousUnit(boolean marines, int after) {
        if (after < 0 && lastUnit >= 0 && mySide(lastUnit, marines)) {
            after = lastUnit;
        }
        // Searches backward. With nothing to start from, the start is 30, so the first slot tried
        // is 29.
        int start = after < 0 ? units.length : after;
        for (int k = 1; k <= units.length; ++k) {
            int i = (start - k + units.length) % units.length;
            if (mySide(i, marines)) {
                return lastUnit = i;
            }
        }
        return -1;
    }

    private static int available(int u) {
        return units[u][8] + (units[u][0] == 1 && commandPointsActive ? commandPoints : 0);
    }

    // pays AP, and for a Terminator the command points it lacks while they are active
    private static boolean pay(int u, int cost) {
        if (units[u][8] >= cost) {
            units[u][8] -= cost;
            return true;
        }
        if (available(u) >= cost) {
            commandPoints -= cost - units[u][8];
            units[u][8] = 0;
            MissionController.showPopup(3);
            return true;
        }
        MissionController.showPopup(0);
        return false;
    }

    private static boolean ownSide(int u) {
        // Mode 0 is the Terminators' side; any other mode is the Genestealers and blips. -1 is
        // never own side.
        return u != -1 && mySide(u, MissionController.currentMode == 0);
    }

    public static boolean stepUnit(int u, boolean computer) {
        // A unit still moving or acting blocks every new action.
        if (u < 0 || units[u][0] == 0 || actionInProgress) {
            return false;
        }
        if (computer) {
            // CATs never act for the computer.
            return units[u][0] == 1 ? stepTerminator(u) : units[u][0] != 4 && stepGenestealer(u);
        }
        // Each key flag is cleared once handled, so a held key gives one action per press, and
        // only the first key found in the order up, down, left, right counts per call. Backing up
        // keeps the facing and costs a Terminator 2 AP; left turns anticlockwise, so from up (0)
        // it faces left (3).
        int f = units[u][3];
        if (GameResources.keyUp) {
            GameResources.keyUp = false;
            return walk(u, f, 1);
        }
        if (GameResources.keyDown) {
            GameResources.keyDown = false;
            return walk(u, (f + 2) & 3, units[u][0] == 1 ? 2 : 1);
        }
        if (GameResources.keyLeft) {
            GameResources.keyLeft = false;
            return turn(u, (f + 3) & 3);
        }
        if (GameResources.keyRight) {
            GameResources.keyRight = false;
            return turn(u, (f + 1) & 3);
        }
        return false;
    }

    private static boolean walk(int u, int dir, int cost) {
        int nx = units[u][1] + DX[dir];
        int ny = units[u][2] + DY[dir];
        // The cell is checked before paying, so a blocked step costs nothing.
        if (!canEnter(u, nx, ny) || !pay(u, cost)) {
            return false;
        }
        moveTo(u, nx, ny);
        return true;
    }

    private static boolean turn(int u, int dir) {
        if (!pay(u, 1)) {
            return false;
        }
        units[u][3] = dir;
        // Counts as a finished action, so a Genestealer turning in sight of an overwatch
        // Terminator can draw fire.
        afterAction(u);
        return true;
    }

    private static void moveTo(int u, int x, int y) {
        int v = unitAt(x, y);
        if (v != -1) {
            // the CAT is picked up
            units[v][0] = 0;
            ++MissionController.catCount;
        }
        // The offset starts at the full tile distance back to the old cell, so render first draws
        // the unit where it was and update slides it in. Example: stepping from column 5 to 6 sets
        // [5] to -tileWidth. Sequence 0 is the walking animation.
        units[u][5] = (units[u][1] - x) * TiledBackground.tileWidth;
        units[u][6] = (units[u][2] - y) * TiledBackground.tileHeight;
        units[u][1] = x;
        units[u][2] = y;
        units[u][12] = 0;
        actionInProgress = true;
    }

    // a step has ended: exits, blips coming into sight, overwatch
    private static void arrive(int u) {
        // Map code 10 is an exit: a Terminator that steps onto it leaves the board and counts as
        // escaped.
        if (units[u][0] == 1 && MissionController.mapCells[units[u][2]][units[u][1]] == 10) {
            units[u][0] = 0;
            ++MissionController.escapedCount;
        } else if (units[u][0] == 3 && seenByTerminator(units[u][1], units[u][2])) {
            // A blip seen after its own step becomes Genestealers with no action points left for
            // this turn.
            reveal(u, true);
            afterAction(u);
        } else {
            afterAction(u);
        }
    }

    private static void afterAction(int u) {
        // Only Genestealers set watchUnit, so Terminator actions never draw overwatch.
        ++moveSerial;
        if (units[u][0] == 2) {
            watchUnit = u;
        }
    }

    /**
     * With execute false, returns whether the move or shot would be allowed, without changing
     * anything. For a plain move, it stores a shortest path that update walks one cell at a time,
     * paying 1 AP per cell.
     */
    public static boolean tryMove(int u, int x, int y, boolean ranged, boolean execute) {
        if (u < 0 || units[u][0] == 0 || x < 0 || y < 0 || x > 63 || y > 63) {
            return false;
        }
        int c = MissionController.mapCells[y][x];
        // target is true only when the cell is the live target object at the mission's stored
        // coordinates.
        boolean target = c == 11 && MissionController.hasTargetCell && x == MissionController.targetX && y == MissionController.targetY;
        if (ranged || target && MissionController.hasExitPoint) {
            // the Terminators' fire at a closed door or the target object; a Genestealer's close assault on the target
            boolean able = ranged ? units[u][0] == 1 && units[u][14] == 0 && (c == 7 || target && MissionController.isTimedMission) && inSight(u, x, y)
                    : units[u][0] == 2 && Math.abs(units[u][1] - x) + Math.abs(units[u][2] - y) == 1;
            // A query only reports whether the shot or assault is possible; it pays nothing and
            // rolls no dice.
            if (!able || !execute) {
                return able;
            }
            if (actionInProgress || !pay(u, 1)) {
                return false;
            }
            showAction(u, 1);
            if (ranged) {
                tracer(u, x, y);
            }
            // A Genestealer needs a 6 on its best close assault die to tear the target apart.
            if (ranged ? fire() : bestDie(u) == 6) {
                destroy(x, y);
            }
            return true;
        }
        // Planned with doors false, so closed doors and other units block the path.
        if (!canEnter(u, x, y)) {
            return false;
        }
        flood(u, false);
        int steps = dist[y][x];
        // The length is checked against action points plus any usable command points. An
        // unreachable cell has dist -1 and the own cell 0, and both are refused.
        if (steps < 1 || steps > available(u)) {
            return false;
        }
        if (!execute) {
            return true;
        }
        if (actionInProgress) {
            return false;
        }
        pathUnit = u;
        pathLen = steps;
        pathPos = 0;
        // Walks back from the destination one ring of dist at a time. Example: a destination at
        // distance 3 fills pathX[2], then finds a neighbour at 2 for pathX[1] and one at 1 for
        // pathX[0]; the last pass moves onto the unit's own cell, which is not stored.
        for (int i = steps - 1; i >= 0; --i) {
            pathX[i] = x;
            pathY[i] = y;
            for (int d = 0; d < 4; ++d) {
                int px = x + DX[d];
                int py = y + DY[d];
                if (px >= 0 && py >= 0 && px < 64 && py < 64 && dist[py][px] == i) {
                    x = px;
                    y = py;
                    break;
                }
            }
        }
        actionInProgress = true;
        return true;
    }

    // a closed door or the target object is blown apart
    private static void destroy(int x, int y) {
        // Clearing hasTargetCell stops both sides from aiming at or walking to the wrecked object.
        if (MissionController.mapCells[y][x] == 11) {
            MissionController.hasTargetCell = false;
        }
        // The cell becomes plain floor code 1 and gets tile 9.
        MissionController.mapCells[y][x] = 1;
        TiledBackground.tileMap[x][y] = 9;
        // Past 40 rows, later wreckage is not recorded in rubble, though the map cell still
        // changes.
        if (rubbleCount < rubble.length) {
            rubble[rubbleCount][0] = x;
            rubble[rubbleCount][1] = y;
            ++rubbleCount;
        }
        for (int i = 0; i < 6; ++i) {
            GameResources.effects.emit(GameResources.effectDebris, x * TiledBackground.tileWidth + 20, y * TiledBackground.tileHeight + 20, (GameResources.randomBelow(9) - 4) << 16, (GameResources.randomBelow(9) - 4) << 16, 10);
            GameResources.effects.emit(GameResources.effectSmoke, x * TiledBackground.tileWidth + 20, y * TiledBackground.tileHeight + 20, (GameResources.randomBelow(5) - 2) << 15, -(1 << 15), 16);
        }
    }

    // fills dist with the steps from the unit's cell; doors: closed doors, and for a Terminator the other Terminators, count as passable
    private static void flood(int u, boolean doors) {
        for (int y = 0; y < 64; ++y) {
            for (int x = 0; x < 64; ++x) {
                dist[y][x] = -1;
            }
        }
        int head = 0;
        int tail = 0;
        dist[units[u][2]][units[u][1]] = 0;
        // Cells are queued as y * 64 + x and decoded with & 63 and >> 6.
        queue[tail++] = units[u][2] * 64 + units[u][1];
        while (head < tail) {
            int p = queue[head++];
            int x = p & 63;
            int y = p >> 6;
            for (int d = 0; d < 4; ++d) {
                int nx = x + DX[d];
                int ny = y + DY[d];
                if (nx >= 0 && ny >= 0 && nx < 64 && ny < 64 && dist[ny][nx] == -1
                        && (canEnter(u, nx, ny) || doors && (MissionController.mapCells[ny][nx] == 7 || units[u][0] == 1 && unitAt(nx, ny) != -1 && units[unitAt(nx, ny)][0] == 1))) {
                    dist[ny][nx] = dist[y][x] + 1;
                    queue[tail++] = ny * 64 + nx;
                }
            }
        }
    }

    // the direction of the first step from the unit toward goalX, goalY after flood
    private static int firstStep(int u) {
        int x = goalX;
        int y = goalY;
        // The search is breadth-first, so every cell above distance 1 has a neighbour one step
        // closer, and the loop ends on a cell next to the unit.
        while (dist[y][x] > 1) {
            for (int d = 0; d < 4; ++d) {
                int px = x + DX[d];
                int py = y + DY[d];
                if (px >= 0 && py >= 0 && px < 64 && py < 64 && dist[py][px] == dist[y][x] - 1) {
                    x = px;
                    y = py;
                    break;
                }
            }
        }
        for (int d = 0; d < 4; ++d) {
            if (units[u][1] + DX[d] == x && units[u][2] + DY[d] == y) {
                return d;
            }
        }
        return units[u][3];
    }

    private static void goal(int x, int y) {
        // Keeps the closest reachable candidate; on equal distances the first one found stays. An
        // occupied cell qualifies only if it is the unit's own cell or holds a CAT.
        if (x >= 0 && y >= 0 && x < 64 && y < 64 && dist[y][x] >= 0 && (goalDist < 0 || dist[y][x] < goalDist)
                && (dist[y][x] == 0 || unitAt(x, y) == -1 || units[unitAt(x, y)][0] == 4)) {
            goalDist = dist[y][x];
            goalX = x;
            goalY = y;
        }
    }

    // the nearest cell beside a Terminator (or the target object a Genestealer must destroy)
    private static int seekTerminator(int u) {
        // Doors and Terminators count as passable, so the search still finds a route when a door
        // blocks it.
        flood(u, true);
        goalDist = -1;
        for (int i = 0; i < units.length; ++i) {
            if (units[i][0] == 1) {
                for (int d = 0; d < 4; ++d) {
                    goal(units[i][1] + DX[d], units[i][2] + DY[d]);
                }
            }
        }
        if (MissionController.hasExitPoint && MissionController.hasTargetCell && units[u][0] == 2) {
            for (int d = 0; d < 4; ++d) {
                goal(MissionController.targetX + DX[d], MissionController.targetY + DY[d]);
            }
        }
        // -1 means no goal can be reached, 0 that the unit is already beside one, and any other
        // value the number of steps.
        return goalDist;
    }

    // one step toward the goal, opening the closed door on the way
    private static boolean advance(int u) {
        int d = firstStep(u);
        int nx = units[u][1] + DX[d];
        int ny = units[u][2] + DY[d];
        // The facing is turned toward the door before toggleDoor runs, because toggleDoor works on
        // the cell the unit faces.
        if (MissionController.mapCells[ny][nx] == 7) {
            units[u][3] = d;
            return toggleDoor(u);
        }
        if (!canEnter(u, nx, ny) || !pay(u, 1)) {
            return false;
        }
        units[u][3] = d;
        moveTo(u, nx, ny);
        return true;
    }

    private static boolean stepGenestealer(int u) {
        // Genestealers and blips act only while they have action points; command points go only to
        // Terminators.
        if (units[u][8] < 1) {
            return false;
        }
        int f = units[u][3];
        // Order for a Genestealer: assault the Terminator in front, then assault the target object
        // if the mission allows it, then turn toward an adjacent Terminator, then move. Blips skip
        // straight to moving.
        if (units[u][0] == 2) {
            int v = unitAt(units[u][1] + DX[f], units[u][2] + DY[f]);
            if (canAttack(u, v, false)) {
                resolveAttack(u, v, false);
                return true;
            }
            // The query is made first, so no action point is paid unless the assault can happen.
            if (MissionController.hasExitPoint && tryMove(u, MissionController.targetX, MissionController.targetY, false, false)) {
                return tryMove(u, MissionController.targetX, MissionController.targetY, false, true);
            }
            for (int d = 0; d < 4; ++d) {
                v = unitAt(units[u][1] + DX[d], units[u][2] + DY[d]);
                if (v != -1 && units[v][0] == 1) {
                    return turn(u, d);
                }
            }
        }
        int d = seekTerminator(u);
        if (d == 0 && units[u][0] == 3) {
            // a blip beside a Terminator shows its Genestealers
            reveal(u, true);
            return true;
        }
        // Returns false, ending its actions, when no Terminator or target cell can be reached.
        return d > 0 && advance(u);
    }

    /**
     * Tries in order: clear a jam; burn a flame-target or Genestealer; shoot any Genestealer in
     * sight; assault the unit in front; fire at the target object; turn toward an adjacent
     * Genestealer or the target; turn the flamer toward a flame-target; walk toward the mission's
     * goals; finally go on overwatch. The first step that succeeds is the action for this call.
     */
    private static boolean stepTerminator(int u) {
        if (available(u) < 1) {
            return false;
        }
        if (units[u][14] == 1) {
            return toggleUnitMode(u);
        }
        // Burning costs 2 AP and one shot of fuel.
        if (units[u][25] == 1 && units[u][10] > 0 && available(u) >= 2) {
            for (int i = 0; MissionController.flameTargets != null && i < MissionController.flameTargets.length; ++i) {
                if (MissionController.flameTargets[i][0] != 0 && burnAt(u, MissionController.flameTargets[i][0], MissionController.flameTargets[i][1])) {
                    return true;
                }
            }
            for (int i = 0; i < units.length; ++i) {
                if (units[i][0] == 2 && burnAt(u, units[i][1], units[i][2])) {
                    return true;
                }
            }
        }
        boolean flamer = units[u][25] == 1;
        for (int i = 0; !flamer && i < units.length; ++i) {
            // A return of -1 (a miss) still counts as the action taken; only -2, meaning it could
            // not pay, moves on to the next choice.
            if (canAttack(u, i, true) && resolveAttack(u, i, true) != -2) {
                return true;
            }
        }
        int f = units[u][3];
        int v = unitAt(units[u][1] + DX[f], units[u][2] + DY[f]);
        if (canAttack(u, v, false) && resolveAttack(u, v, false) != -2) {
            return true;
        }
        boolean target = MissionController.isTimedMission && MissionController.hasTargetCell;
        if (target && !flamer && tryMove(u, MissionController.targetX, MissionController.targetY, true, false)) {
            return tryMove(u, MissionController.targetX, MissionController.targetY, true, true);
        }
        for (int d = 0; d < 4; ++d) {
            int nx = units[u][1] + DX[d];
            int ny = units[u][2] + DY[d];
            v = unitAt(nx, ny);
            // The unit turns only if it is not already facing that way.
            if (d != f && (v != -1 && units[v][0] == 2 || target && nx == MissionController.targetX && ny == MissionController.targetY)) {
                return turn(u, d);
            }
        }
        // the flamer faces a flame-target it can burn from here
        for (int i = 0; flamer && units[u][10] > 0 && MissionController.flameTargets != null && i < MissionController.flameTargets.length; ++i) {
            int dx = MissionController.flameTargets[i][0] - units[u][1];
            int dy = MissionController.flameTargets[i][1] - units[u][2];
            if (MissionController.flameTargets[i][0] != 0 && burnFrom(units[u][1], units[u][2], dx, dy)) {
                // This loop only runs when the target is outside the current arc. For a nonzero
                // offset some direction always fits: the axis with the larger offset gives ahead
                // at least equal to the sideways part. Only the first burnable flame-target is
                // considered.
                for (int d = 0; !inArc(f, dx, dy) && d < 4; ++d) {
                    if (inArc(d, dx, dy)) {
                        return turn(u, d);
                    }
                }
                break;
            }
        }
        // walk toward the mission's objective
        flood(u, true);
        // fl ends as the last heavy flamer slot, or this unit when none exists.
        int fl = u;
        for (int i = 0; i < units.length; ++i) {
            if (units[i][0] == 1 && units[i][25] == 1) {
                fl = i;
            }
        }
        if (fl != u && units[fl][1] + DX[units[fl][3]] == units[u][1] && units[fl][2] + DY[units[fl][3]] == units[u][2]) {
            // in front of the flamer: on to another cell
            dist[units[u][2]][units[u][1]] = -1;
        }
        goalDist = -1;
        for (int y = 0; y < 64; ++y) {
            for (int x = 0; x < 64; ++x) {
                // Exit cells (code 10) are goals only while MissionController.limits[1] is
                // positive, and CATs only while limits[3] is.
                if (MissionController.limits[1] > 0 && MissionController.mapCells[y][x] == 10) {
                    goal(x, y);
                }
            }
        }
        for (int i = 0; i < units.length; ++i) {
            if (units[i][0] == 4 && MissionController.limits[3] > 0) {
                goal(units[i][1], units[i][2]);
            }
        }
        for (int i = 0; i < MissionController.reservedCount; ++i) {
            goal(MissionController.reservedSpots[i][0], MissionController.reservedSpots[i][1]);
        }
        // the flamer heads for a cell from which it can burn a flame-target, the others for one two cells past it
        units[u][0] = 0; // its own body does not block the line from its own goal
        for (int i = 0; MissionController.flameTargets != null && i < MissionController.flameTargets.length; ++i) {
            int gx = MissionController.flameTargets[i][0];
            int gy = MissionController.flameTargets[i][1];
            for (int dy = -6; gx != 0 && dy <= 6; ++dy) {
                for (int dx = -6; dx <= 6; ++dx) {
                    // A flamer takes any cell 2 to 6 away with a clear line to the target. Others
                    // take only cells exactly 2 from the target and farther from the flamer than
                    // the target is. Example: flamer at (10,10), target (14,10): (16,10) is 6 from
                    // the flamer against 4, so it qualifies; (12,10) is 2 away, so it does not.
                    if ((flamer || Math.max(Math.abs(dx), Math.abs(dy)) == 2
                            && Math.abs(gx - dx - units[fl][1]) + Math.abs(gy - dy - units[fl][2]) > Math.abs(gx - units[fl][1]) + Math.abs(gy - units[fl][2]))
                            && burnFrom(gx - dx, gy - dy, dx, dy)) {
                        goal(gx - dx, gy - dy);
                    }
                }
            }
        }
        // Restores the type cleared above. stepTerminator is only reached for type 1.
        units[u][0] = 1;
        for (int d = 0; target && d < 4; ++d) {
            goal(MissionController.targetX + DX[d], MissionController.targetY + DY[d]);
        }
        // goalDist 0 means the unit already stands on a goal, so it does not walk and falls
        // through to overwatch.
        if (goalDist > 0) {
            int d = firstStep(u);
            v = unitAt(units[u][1] + DX[d], units[u][2] + DY[d]);
            if (v != -1 && units[v][0] == 1 && available(v) > 0) {
                // a Terminator in the way moves on first
                return false;
            }
            if (advance(u)) {
                return true;
            }
        }
        // Goes on overwatch only if it is not a flamer, not already on overwatch and has 2 AP;
        // otherwise it reports no action.
        return !flamer && units[u][9] == 0 && available(u) >= 2 && completeUnitAction(u);
    }

    // from x, y a cell dx, dy away is in the flamer's range, out of its own blast, with nothing between
    private static boolean burnFrom(int x, int y, int dx, int dy) {
        // Range is the larger of the two offsets (Chebyshev distance), so diagonals count like
        // straight lines. Cells 1 away are refused so the flamer stays out of its own blast.
        int range = Math.max(Math.abs(dx), Math.abs(dy));
        return range >= 2 && range <= 6 && clearLine(x, y, dx, dy);
    }

    // the computer's flamer burns a cell when no Terminator stands in the blast
    private static boolean burnAt(int u, int x, int y) {
        if (!canTargetCell(u, x, y)) {
            return false;
        }
        // d -1 checks the cell itself and 0 to 3 its neighbours, matching the cross that
        // applyCellEffect burns; the burning unit counts too.
        for (int d = -1; d < 4; ++d) {
            int v = d < 0 ? unitAt(x, y) : unitAt(x + DX[d], y + DY[d]);
            if (v != -1 && units[v][0] == 1) {
                return false;
            }
        }
        // targetCell pays 2 AP and one fuel before the cells burn.
        if (targetCell(u, false, x, y)) {
            applyCellEffect(x, y);
            return true;
        }
        return false;
    }

    // in the unit's front arc with nothing between: walls, closed doors and units block sight
    private static boolean inSight(int u, int x, int y) {
        int dx = x - units[u][1];
        int dy = y - units[u][2];
        return inArc(units[u][3], dx, dy) && clearLine(units[u][1], units[u][2], dx, dy);
    }

    private static boolean inArc(int f, int dx, int dy) {
        // ahead is the distance along the facing and the other term the sideways distance, so the
        // arc is a 90° cone with its edges included. Example, facing up: offset (2,-3) gives ahead
        // 3 and side 2, so it is in the arc; (3,-2) gives side 3 against ahead 2, so it is not.
        // The unit's own cell has ahead 0 and is never in the arc.
        int ahead = DX[f] * dx + DY[f] * dy;
        return ahead > 0 && Math.abs(DY[f] * dx - DX[f] * dy) <= ahead;
    }

    private static boolean clearLine(int x, int y, int dx, int dy) {
        // Only the cells between the ends are tested, so a unit at the far end does not block the
        // line to itself.
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        for (int i = 1; i < steps; ++i) {
            // The 64 added inside the fraction and taken off after keeps the numerator positive,
            // so Java's truncating division rounds halves up for negative offsets as well.
            // Example: dx 3, dy -1, i 2 gives cx 2 and cy -1.
            int cx = x + (dx * i * 2 + steps * 129) / (steps * 2) - 64;
            int cy = y + (dy * i * 2 + steps * 129) / (steps * 2) - 64;
            if (!walkable(cx, cy) || unitAt(cx, cy) != -1) {
                return false;
            }
        }
        return true;
    }

    private static boolean seenByTerminator(int x, int y) {
        for (int i = 0; i < units.length; ++i) {
            if (units[i][0] == 1 && inSight(i, x, y)) {
                return true;
            }
        }
        return false;
    }

    public static boolean canAttack(int a, int b, boolean ranged) {
        if (a < 0 || b < 0 || units[a][0] == 0 || units[b][0] == 0) {
            return false;
        }
        if (ranged) {
            // Only revealed Genestealers can be shot; blips cannot.
            return units[a][0] == 1 && units[a][14] == 0 && units[b][0] == 2 && inSight(a, units[b][1], units[b][2]);
        }
        // Types summing to 3 means one Terminator (1) and one Genestealer (2); a blip plus an
        // empty slot is excluded by the checks above. The defender must stand in the cell the
        // attacker faces.
        return units[a][0] + units[b][0] == 3
                && units[a][1] + DX[units[a][3]] == units[b][1] && units[a][2] + DY[units[a][3]] == units[b][2];
    }

    // two dice for the storm bolter: a 6 hits
    private static boolean fire() {
        roll1 = GameResources.randomBelow(6) + 1;
        roll2 = GameResources.randomBelow(6) + 1;
        return roll1 == 6 || roll2 == 6;
    }

    // the best of the unit's close assault dice: Terminator 1 (sergeant +1), Genestealer 3; the
    // computer's side rolls one fewer, as many or one more by the difficulty
    private static int bestDie(int u) {
        // StateRouter.difficulty shifts the computer side's dice count by difficulty - 1.
        int n = units[u][0] == 1 ? 1 : 3;
        if (units[u][0] == 1 ? MissionController.computerTerminators : MissionController.computerGenestealers) {
            n += StateRouter.difficulty - 1;
        }
        int best = 0;
        // The i == 0 term rolls one die even when the count falls to 0 or below. Example: three
        // Genestealer dice of 2, 5 and 4 give 5; a sergeant (variant 1) adds 1 after the best die
        // is taken.
        for (int i = 0; i < n || i == 0; ++i) {
            best = Math.max(best, GameResources.randomBelow(6) + 1);
        }
        return units[u][0] == 1 && units[u][4] == 1 ? best + 1 : best;
    }

    /**
     * Returns -2 when the action cannot be paid, the slot of the unit killed, or -1 for a miss or
     * a tied assault.
     */
    public static int resolveAttack(int a, int b, boolean ranged) {
        if (actionInProgress || !pay(a, 1)) {
            return -2;
        }
        if (ranged) {
            showAction(a, 1);
            tracer(a, units[b][1], units[b][2]);
            if (fire()) {
                kill(b);
                return b;
            }
            return -1;
        }
        showAction(a, units[a][0] == 1 ? 2 : 1);
        showAction(b, units[b][0] == 1 ? 2 : 1);
        int sa = bestDie(a);
        int sb = bestDie(b);
        // In close assault the higher die kills the other unit, so an attacker can die. A tie
        // kills nobody.
        if (sa > sb) {
            kill(b);
            return b;
        }
        if (sb > sa) {
            kill(a);
            return a;
        }
        return -1;
    }

    private static void kill(int v) {
        for (int i = 0; i < 4; ++i) {
            GameResources.effects.emit(GameResources.effectBlast, units[v][1] * TiledBackground.tileWidth + 20, units[v][2] * TiledBackground.tileHeight + 20, (GameResources.randomBelow(5) - 2) << 16, (GameResources.randomBelow(5) - 2) << 16, 8);
        }
        if (units[v][0] == 2) {
            ++MissionController.killCount;
        }
        units[v][0] = 0;
        // Overwatch is cleared with the type, so a reused slot does not inherit it.
        units[v][9] = 0;
    }

    private static void showAction(int u, int sequence) {
        // Ten frames of the chosen animation, counted down by update.
        units[u][7] = 10;
        units[u][12] = sequence;
        actionInProgress = true;
    }

    private static void tracer(int u, int x, int y) {
        // Tracers start at the shooter's cell and head for the target cell, with a spark at the
        // target.
        int sx = units[u][1] * TiledBackground.tileWidth + 20;
        int sy = units[u][2] * TiledBackground.tileHeight + 20;
        int vx = ((x - units[u][1]) * TiledBackground.tileWidth << 16) / 8;
        int vy = ((y - units[u][2]) * TiledBackground.tileHeight << 16) / 8;
        for (int i = 0; i < 3; ++i) {
            GameResources.effects.emit(GameResources.effectTracer, sx, sy, vx, vy, 8 - i);
        }
        GameResources.effects.emit(GameResources.effectSpark, x * TiledBackground.tileWidth + 20, y * TiledBackground.tileHeight + 20, 0, 0, 10);
    }

    public static boolean completeUnitAction(int u) {
        // Overwatch costs 2 AP and then spends every AP left. A jammed bolter cannot go on
        // overwatch.
        if (u < 0 || units[u][0] != 1 || units[u][14] == 1 || !pay(u, 2)) {
            return false;
        }
        units[u][9] = 1;
        units[u][8] = 0;
        return true;
    }

    public static boolean toggleUnitMode(int u) {
        // Clearing a jam costs 1 AP.
        if (u < 0 || units[u][14] != 1 || !pay(u, 1)) {
            return false;
        }
        units[u][14] = 0;
        return true;
    }

    // an overwatch Terminator fires at the Genestealer that acted in its sight
    private static boolean checkOverwatch(int g) {
        for (int t = 0; t < units.length; ++t) {
            // The first Terminator that qualifies fires. Matching [15] to moveSerial stops the
            // same Terminator from firing twice at one action.
            if (units[t][0] == 1 && units[t][9] == 1 && units[t][14] == 0 && units[t][15] != moveSerial && inSight(t, units[g][1], units[g][2])) {
                units[t][15] = moveSerial;
                sequenceUnit = t;
                pendingTarget = g;
                sequenceStep = 0;
                sequenceTimer = 0;
                sequenceActive = true;
                return true;
            }
        }
        return false;
    }

    public static void runSequenceStep() {
        int t = sequenceUnit;
        int g = pendingTarget;
        // Does nothing if either the shooter or its target has since gone.
        if (t < 0 || g < 0 || units[t][0] != 1 || units[g][0] != 2) {
            return;
        }
        showAction(t, 1);
        tracer(t, units[g][1], units[g][2]);
        MissionController.showPopup(7);
        if (fire()) {
            kill(g);
        }
        // A double jams the bolter and ends overwatch, hit or miss. Example: 6 and 6 kills the
        // target and jams.
        if (roll1 == roll2) {
            units[t][14] = 1;
            units[t][9] = 0;
            MissionController.showPopup(1);
        }
    }

    /**
     * Passes only for a heavy flamer with fuel and at least 2 AP including command points, showing
     * popup 2 for no fuel or 0 for too few points.
     */
    public static boolean canUseSpecial(int u, boolean quiet) {
        if (u < 0 || units[u][25] != 1) {
            return false;
        }
        if (units[u][10] <= 0) {
            MissionController.showPopup(2);
            return false;
        }
        if (available(u) < 2) {
            MissionController.showPopup(0);
            return false;
        }
        return true;
    }

    public static boolean canTargetCell(int u, int x, int y) {
        // Range is the larger of the two offsets, up to 6.
        if (u < 0 || x < 0 || y < 0 || x > 63 || y > 63 || Math.max(Math.abs(x - units[u][1]), Math.abs(y - units[u][2])) > 6) {
            return false;
        }
        // The target object can be aimed at only on a timed mission while it still stands.
        boolean target = MissionController.mapCells[y][x] == 11 && MissionController.isTimedMission && MissionController.hasTargetCell;
        return (walkable(x, y) || target) && inSight(u, x, y);
    }

    public static boolean targetCell(int u, boolean quiet, int x, int y) {
        if (actionInProgress || !canUseSpecial(u, quiet) || !canTargetCell(u, x, y) || !pay(u, 2)) {
            return false;
        }
        --units[u][10];
        showAction(u, 1);
        return true;
    }

    // the cell and its floor neighbours burn
    public static void applyCellEffect(int x, int y) {
        // The centre is burned without a walkability check, since callers check it through
        // canTargetCell; neighbours that are walls, closed doors or the target object are skipped.
        burn(x, y);
        for (int d = 0; d < 4; ++d) {
            if (walkable(x + DX[d], y + DY[d])) {
                burn(x + DX[d], y + DY[d]);
            }
        }
    }

    private static void burn(int x, int y) {
        // Fire wrecks the target object before the flame is laid.
        if (MissionController.mapCells[y][x] == 11) {
            destroy(x, y);
        }
        // Reuses the row already on this cell, or else the first free one. With all 30 rows in use
        // no flame is recorded, but the blast and kills still happen.
        for (int i = 0; i < flames.length; ++i) {
            if (flames[i][0] == 0 || flames[i][0] == x && flames[i][1] == y) {
                flames[i][0] = x;
                flames[i][1] = y;
                flames[i][2] = 1;
                break;
            }
        }
        GameResources.effects.emit(GameResources.effectBlast, x * TiledBackground.tileWidth + 20, y * TiledBackground.tileHeight + 20, 0, -(1 << 15), 12);
        int v = unitAt(x, y);
        // Any unit but a CAT dies on a roll of 2 to 6, five times in six.
        if (v != -1 && units[v][0] != 4 && GameResources.randomBelow(6) + 1 >= 2) {
            kill(v);
        }
        // Burning a flame-target's cell retires it by zeroing its column.
        for (int i = 0; MissionController.flameTargets != null && i < MissionController.flameTargets.length; ++i) {
            if (MissionController.flameTargets[i][0] == x && MissionController.flameTargets[i][1] == y) {
                MissionController.flameTargets[i][0] = 0;
            }
        }
    }

    public static void endUnitTurn(int u, boolean endTurn) {
        if (u < 0) {
            return;
        }
        // A blip always reveals, losing its points only when the turn ends. Any other unit loses
        // its remaining action points only when endTurn is set.
        if (units[u][0] == 3) {
            reveal(u, endTurn);
        } else if (endTurn) {
            units[u][8] = 0;
        }
    }

    // a blip becomes its Genestealers, on its cell and the free cells around it
    private static void reveal(int u, boolean endTurn) {
        int n = units[u][11];
        // A blip holding no Genestealers disappears with popup 6.
        if (n <= 0) {
            units[u][0] = 0;
            MissionController.showPopup(6);
            return;
        }
        // The blip's own slot becomes the first Genestealer, so n - 1 more are needed.
        units[u][0] = 2;
        units[u][4] = 0;
        if (endTurn) {
            units[u][8] = 0;
        }
        // Extra Genestealers share the blip's facing and go on free neighbours in NX, NY order, up
        // to eight. If the cells are crowded, fewer appear: a count of 3 with one free neighbour
        // gives 2.
        for (int d = 0; d < 8 && n > 1; ++d) {
            if (spawnUnit(2, units[u][1] + NX[d], units[u][2] + NY[d], units[u][3], null)) {
                --n;
                if (endTurn) {
                    units[spawned][8] = 0;
                }
            }
        }
    }

    public static void showUnitInfo(int u) {
        if (u >= 0 && units[u][25] == 1) {
            // Popup 5 shows while the flamer has fuel, popup 2 when it is empty.
            MissionController.showPopup(units[u][10] > 0 ? 5 : 2);
        }
    }

    public static void handleTransition() {
        // Uses the focused unit, or else whatever stands under the cursor. It acts only for the
        // side now playing and only when nothing is moving.
        int u = MissionController.focusUnit;
        if (u == -1) {
            u = unitAt(MissionController.cursorCellX, MissionController.cursorCellY);
        }
        if (ownSide(u) && !actionInProgress) {
            toggleDoor(u);
        }
    }

    // opens or closes the door in front of the unit for 1 AP
    private static boolean toggleDoor(int u) {
        int x = units[u][1] + DX[units[u][3]];
        int y = units[u][2] + DY[units[u][3]];
        int c = MissionController.mapCells[y][x];
        boolean closed = c == 7;
        // Only open door codes 6 and 8 can be closed, and only when no unit or flame is in the
        // doorway; a closed door (7) can always be opened if the unit pays.
        if (!closed && (c != 6 && c != 8 || unitAt(x, y) != -1 || burning(x, y)) || !pay(u, 1)) {
            return false;
        }
        MissionController.mapCells[y][x] = closed ? 6 : 7;
        // Which of the two tile pairs is drawn depends on whether the cell to the left has code 0.
        if (MissionController.mapCells[y][x - 1] == 0) {
            TiledBackground.tileMap[x][y] = closed ? 6 : 5;
        } else {
            TiledBackground.tileMap[x][y] = closed ? 8 : 7;
        }
        afterAction(u);
        return true;
    }

    public static void update() {
        // Rebuilt every call: any unit still sliding or acting, or a path with cells left, sets it
        // again below.
        actionInProgress = false;
        for (int i = 0; i < units.length; ++i) {
            if (units[i][0] == 0) {
                continue;
            }
            if (units[i][5] != 0 || units[i][6] != 0) {
                // Offsets shrink by 8 pixels toward zero, clamped so they never overshoot.
                // Example: -20 becomes -12, then -4, then 0, and on that call arrive runs.
                units[i][5] = units[i][5] > 0 ? Math.max(0, units[i][5] - 8) : Math.min(0, units[i][5] + 8);
                units[i][6] = units[i][6] > 0 ? Math.max(0, units[i][6] - 8) : Math.min(0, units[i][6] + 8);
                if (units[i][5] == 0 && units[i][6] == 0) {
                    arrive(i);
                } else {
                    actionInProgress = true;
                }
            }
            if (units[i][7] > 0) {
                --units[i][7];
                actionInProgress = true;
            }
        }
        // While an overwatch shot is pending, no overwatch checks or path steps run.
        if (sequenceActive) {
            return;
        }
        if (watchUnit != -1) {
            // Checked after arrive and afterAction in the loop above, so a Genestealer's finished
            // step can draw fire on the same call.
            if (units[watchUnit][0] == 2 && checkOverwatch(watchUnit)) {
                return;
            }
            watchUnit = -1;
        }
        // Each path cell waits until nothing is animating, so every step gets its own arrival,
        // reveal and overwatch check.
        if (!actionInProgress && pathPos < pathLen) {
            int u = pathUnit;
            int d = 0;
            // Finds the direction of the next cell. The search stops at 3, so left is taken when
            // none of the first three matches.
            while (d < 3 && (units[u][1] + DX[d] != pathX[pathPos] || units[u][2] + DY[d] != pathY[pathPos])) {
                ++d;
            }
            // The rest of the path is dropped when the walker has died, the cell is now blocked (a
            // revealed Genestealer or a flame) or the step cannot be paid.
            if (units[u][0] == 0 || !canEnter(u, pathX[pathPos], pathY[pathPos]) || !pay(u, 1)) {
                pathLen = 0;
                pathPos = 0;
            } else {
                units[u][3] = d;
                moveTo(u, pathX[pathPos], pathY[pathPos]);
                ++pathPos;
            }
        }
        if (pathPos < pathLen) {
            actionInProgress = true;
        }
    }

    public static void render(Graphics g) {
        for (int i = 0; i < units.length; ++i) {
            if (units[i][0] == 0) {
                continue;
            }
            // The cell's pixel position plus the remaining slide offset and half a tile, less the
            // view pan.
            int sx = units[i][1] * TiledBackground.tileWidth + units[i][5] + TiledBackground.halfTileWidth - GameResources.panX;
            int sy = units[i][2] * TiledBackground.tileHeight + units[i][6] + TiledBackground.halfTileHeight - GameResources.panY;
            boolean acting = units[i][5] != 0 || units[i][6] != 0 || units[i][7] > 0;
            AnimatedSprite sprite;
            switch (units[i][0]) {
                case 1:
                    sprite = acting ? GameResources.marineSprites[units[i][4]] : GameResources.standingSprites[units[i][4]];
                    break;
                case 2:
                    sprite = acting ? GameResources.genestealerSprite : GameResources.genestealerStanding;
                    break;
                case 3:
                    sprite = GameResources.blipSprite;
                    break;
                default:
                    sprite = GameResources.catSprite;
                    break;
            }
            // Terminators and Genestealers animate only while acting, using the sequence stored in
            // [12]. Blips animate all the time; CATs and standing soldiers show a still frame.
            if (acting && units[i][0] < 3) {
                sprite.setSequence(units[i][12]);
                sprite.nextFrame();
            } else if (units[i][0] == 3) {
                sprite.nextFrame();
            }
            // The facing 0 to 3 is passed straight through as the sprite's transform.
            sprite.setTransform(units[i][3]);
            sprite.paint(g, sx, sy);
        }
    }
}
