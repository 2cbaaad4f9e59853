/*
 * Keeps a fixed pool of 64 particles in parallel arrays, with positions and velocities in 16.16
 * fixed point. emit claims the first free slot, update ages and moves each active particle
 * according to the motion flags of its type, and render draws by type range: 0–7 as images, 8–15
 * as animated sprites, and 24–31 as shapes whose size and colour change with age, set up through
 * addEffect. All drawing subtracts the GameResources pan offset. The loop index slot is a field
 * shared by all methods.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleSystem {

    /**
     * particleTypeIndex starts at 23, so the first addEffect returns 24; obsImages and
     * spriteEffects start with null elements, so types 0–15 can be drawn only once their entries
     * are set.
     */
    public ParticleSystem() {
        maxParticles = 64;
        particleData = new int[maxParticles][19];
        particleActive = new boolean[maxParticles];
        particleTypes = new int[32][16];
        obsImages = new Image[8];
        spriteEffects = new AnimatedSprite[8];
        particleTypeIndex = 23;
    }

    // Registers a custom-drawn particle type (indices 24..31); returns its index, or -1 when full
    public final int addEffect(int effectType, int shapeMode, int startSize, int endSize,
                               int startR, int startG, int startB,
                               int endR, int endG, int endB, int lifetime) {
        // Stores per-frame deltas as ((end - start) << 16) / (lifetime + 1); for example, size 2
        // to 10 over lifetime 7 gives (8 << 16) / 8 = 65536, one pixel per frame. Colours must
        // stay within 0–255 along the way, because Graphics.setColor rejects other values.
        if(particleTypeIndex < 31) {
            particleTypeIndex++;
            particleTypes[particleTypeIndex][0] = effectType;
            particleTypes[particleTypeIndex][14] = ((endSize - startSize) << 16) / (lifetime + 1);
            particleTypes[particleTypeIndex][15] = shapeMode;
            particleTypes[particleTypeIndex][5] = startSize << 16;
            particleTypes[particleTypeIndex][8] = ((endR - startR) << 16) / (lifetime + 1);
            particleTypes[particleTypeIndex][9] = ((endG - startG) << 16) / (lifetime + 1);
            particleTypes[particleTypeIndex][10] = ((endB - startB) << 16) / (lifetime + 1);
            particleTypes[particleTypeIndex][11] = startR << 16;
            particleTypes[particleTypeIndex][12] = startG << 16;
            particleTypes[particleTypeIndex][13] = startB << 16;
            return particleTypeIndex;
        } else {
            return -1;
        }
    }

    /**
     * Emits with the fixed value 93 in field 18.
     */
    public final void emit(int type, int x, int y, int vx, int vy, int life) {
        emitAt(type, x, y, vx, vy, life, 93);
    }

    private void emitAt(int type, int x, int y, int vx, int vy, int life, int custom) {
        try {
            // Linear scan for the first inactive slot; when all are active the scan reads past the
            // end of the array, the exception is caught, and the particle is dropped.
            for(slot = 0; particleActive[slot] && slot < maxParticles; slot++);
            if(slot < maxParticles) {
                particleActive[slot] = true;
                // Current and previous positions both start at the spawn point; velocities are
                // taken as already fixed-point, so vx 65536 moves one pixel per frame.
                particleData[slot][0] = x << 16;
                particleData[slot][1] = y << 16;
                particleData[slot][16] = x << 16;
                particleData[slot][17] = y << 16;
                particleData[slot][2] = type;
                particleData[slot][3] = life;
                particleData[slot][4] = 0;
                particleData[slot][6] = vx;
                particleData[slot][7] = vy;
                particleData[slot][18] = custom;
            }
        } catch(Exception ex) {
            return;
        }
    }

    /**
     * The previous position is saved before moving, for the line shape; a particle whose age
     * passes its life is deactivated but still moves this frame.
     */
    public final void update() {
        for(slot = 0; slot < maxParticles; slot++) {
            if(!particleActive[slot])
                continue;
            particleData[slot][16] = particleData[slot][0];
            particleData[slot][17] = particleData[slot][1];
            particleData[slot][4]++;
            if(particleData[slot][4] > particleData[slot][3])
                particleActive[slot] = false;
            // Type flag bit 1 enables x motion, bit 2 y motion, and bit 4 adds 32768 (0.5 pixel
            // per frame) to vy each frame as gravity.
            if((particleTypes[particleData[slot][2]][0] & 1) > 0)
                particleData[slot][0] += particleData[slot][6];
            if((particleTypes[particleData[slot][2]][0] & 2) > 0)
                particleData[slot][1] += particleData[slot][7];
            if((particleTypes[particleData[slot][2]][0] & 4) > 0)
                particleData[slot][7] += 32768;
        }
    }

    /**
     * Anchor 3 centres images; a sprite's frame is rate * age >> 16, using column 1 of the type
     * row; types 16–23 are not drawn here.
     */
    public final void render(Graphics g) {
        for(slot = 0; slot < maxParticles; slot++) {
            if(!particleActive[slot])
                continue;
            if(particleData[slot][2] < 8)
                g.drawImage(obsImages[particleData[slot][2]], (particleData[slot][0] >> 16) - GameResources.panX, (particleData[slot][1] >> 16) - GameResources.panY, 3);
            if(particleData[slot][2] > 7 && particleData[slot][2] < 16) {
                spriteEffects[particleData[slot][2] - 8].setFrame((particleTypes[particleData[slot][2]][1] * particleData[slot][4]) >> 16);
                spriteEffects[particleData[slot][2] - 8].paint(g, (particleData[slot][0] >> 16) - GameResources.panX, (particleData[slot][1] >> 16) - GameResources.panY);
            }
            if(particleData[slot][2] > 23 && particleData[slot][2] < 32) {
                // Parsed as (start + delta * age) >> 16, so size and each colour component
                // interpolate linearly with age.
                currentSize = particleTypes[particleData[slot][2]][5] + particleTypes[particleData[slot][2]][14] * particleData[slot][4] >> 16;
                g.setColor(particleTypes[particleData[slot][2]][11] + particleTypes[particleData[slot][2]][8] * particleData[slot][4] >> 16, particleTypes[particleData[slot][2]][12] + particleTypes[particleData[slot][2]][9] * particleData[slot][4] >> 16, particleTypes[particleData[slot][2]][13] + particleTypes[particleData[slot][2]][10] * particleData[slot][4] >> 16);
                // Shape 0 is a filled circle, 1 a filled square, 2 and 3 their outlines, and 4 a
                // line from the previous position to the current one.
                switch(particleTypes[particleData[slot][2]][15]) {
                case 0:
                    g.fillArc(((particleData[slot][0] >> 16) - GameResources.panX) - (currentSize >> 1), ((particleData[slot][1] >> 16) - GameResources.panY) - (currentSize >> 1), currentSize, currentSize, 0, 360);
                    break;

                case 1:
                    g.fillRect(((particleData[slot][0] >> 16) - GameResources.panX) - (currentSize >> 1), ((particleData[slot][1] >> 16) - GameResources.panY) - (currentSize >> 1), currentSize, currentSize);
                    break;

                case 2:
                    g.drawArc(((particleData[slot][0] >> 16) - GameResources.panX) - (currentSize >> 1), ((particleData[slot][1] >> 16) - GameResources.panY) - (currentSize >> 1), currentSize, currentSize, 0, 360);
                    break;

                case 3:
                    g.drawRect(((particleData[slot][0] >> 16) - GameResources.panX) - (currentSize >> 1), ((particleData[slot][1] >> 16) - GameResources.panY) - (currentSize >> 1), currentSize, currentSize);
                    break;

                case 4:
                    g.drawLine((particleData[slot][0] >> 16) - GameResources.panX, (particleData[slot][1] >> 16) - GameResources.panY, (particleData[slot][16] >> 16) - GameResources.panX, (particleData[slot][17] >> 16) - GameResources.panY);
                    break;

                default:
                    break;
                }
            }
        }
    }

    public int maxParticles;
    // per particle: fixed-point 16.16 position, type, lifetime, age, velocity, previous position
    public int particleData[][];
    /**
     * A slot is free when this is false; emit reuses the lowest free index.
     */
    public boolean particleActive[];
    /**
     * One row per type: [0] motion flags, [1] sprite frame rate, [5] start size, [8..10] colour
     * deltas, [11..13] start colours, [14] size delta, [15] shape.
     */
    public int particleTypes[][];
    public int particleTypeIndex;
    public int currentSize;
    public Image obsImages[];
    public AnimatedSprite spriteEffects[];
    /**
     * Loop index shared by emitAt, update and render.
     */
    public int slot;
}
