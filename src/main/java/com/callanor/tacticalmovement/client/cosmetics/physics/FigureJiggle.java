/*
 * Simulates two damped springs, bust and seat, each with a sideways and a vertical offset, driven
 * by the motion of a tracked point. stride and shake store the walk and shake inputs. update is
 * called once per frame with the frame time, the point's position and the right and up axes; it
 * turns position changes into smoothed acceleration, adds the stride and shake phase advanced
 * since its last call, and integrates the springs in substeps. dx, dy and lift read the results,
 * softly bounded, and reset returns everything to rest.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

public final class FigureJiggle {

    public enum Part { BUST, SEAT }

    private static final float BUST_FREQ  = 3.5f;
    private static final float BUST_DAMP  = 0.35f;
    private static final float SEAT_FREQ  = 4.5f;
    private static final float SEAT_DAMP  = 0.4f;

    private static final float DRIVE = 8.0f;

    private static final float SEAT_DRIVE_GAIN = 1.3f;

    private static final float ACC_CLAMP = 250.0f;

    private static final float ACC_TAU = 0.05f;

    /**
     * Squared distance: moving more than 2 units between frames counts as a teleport, which
     * reseeds the history instead of producing a huge velocity.
     */
    private static final float TELEPORT_SQ = 4.0f;

    private static final float LEG_SWING   = 0.6662f;

    /**
     * Equals 2/π, the mean of |sin| over a cycle, so subtracting it makes the foot-fall term in
     * update average to zero over a stride.
     */
    private static final float ABS_SIN_MEAN = 0.63661975f;

    private static final float BUST_FOOT_A = 263.0f;

    private static final float SEAT_FOOT_A = 410.0f;

    private static final float SEAT_SWAY_A = 232.0f;

    private static final float BUST_SWAY_A = 33.0f;

    private static final float MAX_DPHI = 2.0f;

    private static final float DX_MAX = 0.6f;

    private static final float DY_MAX = 0.9f;

    private static final float SHAKE_SEAT_Y  = 750.0f;

    private static final float SHAKE_SEAT_Y2 = 380.0f;

    private static final float SHAKE_SEAT_X  = 320.0f;

    private static final float SHAKE_BUST = 0.25f;
    private static final float SHAKE_REACH = 0.6f;

    /**
     * Longest frame time integrated; a longer frame is treated as this long, so a stall never
     * turns into one huge step.
     */
    private static final float MAX_DT      = 0.05f;
    private static final float SUB_DT      = 1.0f / 240.0f;

    private float bustX, bustY, bustVX, bustVY;
    private float seatX, seatY, seatVX, seatVY;

    private float lastX, lastY, lastZ;
    private float velX, velY, velZ;
    private float lastDt = 1.0f / 60.0f;
    private boolean haveLast;
    /**
     * Set when the history was just seeded, so the next frame has a velocity but no valid earlier
     * velocity to difference against.
     */
    private boolean justRecorded;
    private float accX, accY, accZ;

    private float stridePhase, stridePrev, strideSpeed;

    private float shakeW, shakePhase, shakePrev;
    private float shakeSide = 1.0f;

    public float strength = 1.0f;

    /**
     * Stores the walk phase and a walk speed clamped to 0..1; non-finite values become 0, and
     * update consumes the phase change since its last call.
     */
    public void stride(float phase, float speed) {
        this.stridePhase = fin(phase);
        float s = fin(speed);
        this.strideSpeed = s < 0.0f ? 0.0f : (s > 1.0f ? 1.0f : s);
    }

    /**
     * Feeds the shake input: weight is clamped to 0..1, non-finite values become 0, and side keeps
     * only its sign, with NaN or zero counting as +1. When shake was off or the phase jumps by
     * more than MAX_DPHI, the previous phase is resynced to the new one so the next update does
     * not sweep through that whole gap.
     */
    public void shake(float weight, float phase, float side) {
        float w = fin(weight);
        float ph = fin(phase);
        if (shakeW <= 0.0f || Math.abs(ph - shakePhase) > MAX_DPHI) shakePrev = ph;
        shakeW = w < 0.0f ? 0.0f : (w > 1.0f ? 1.0f : w);
        shakePhase = ph;
        shakeSide = side < 0.0f ? -1.0f : 1.0f;
    }

    public void update(
            float dt,
            float px, float py, float pz,
            float rx, float ry, float rz,
            float ux, float uy, float uz,
            float fx, float fy, float fz) {
        if (!Float.isFinite(dt) || dt <= 0.0f) return;
        if (dt > MAX_DT) dt = MAX_DT;

        px = fin(px); py = fin(py); pz = fin(pz);
        rx = fin(rx); ry = fin(ry); rz = fin(rz);
        ux = fin(ux); uy = fin(uy); uz = fin(uz);
        // The first call only records the position, since with no earlier sample there is no
        // velocity or acceleration yet.
        if (!haveLast) {
            lastX = px; lastY = py; lastZ = pz;
            velX = 0.0f; velY = 0.0f; velZ = 0.0f;
            accX = 0.0f; accY = 0.0f; accZ = 0.0f;
            haveLast = true;
            justRecorded = true;
            lastDt = dt;
            return;
        }

        float dx = px - lastX;
        float dy = py - lastY;
        float dz = pz - lastZ;
        if (dx * dx + dy * dy + dz * dz > TELEPORT_SQ) {
            lastX = px; lastY = py; lastZ = pz;
            velX = 0.0f; velY = 0.0f; velZ = 0.0f;
            accX = 0.0f; accY = 0.0f; accZ = 0.0f;
            justRecorded = true;
            lastDt = dt;
            return;
        }

        float nvx = (px - lastX) / dt;
        float nvy = (py - lastY) / dt;
        float nvz = (pz - lastZ) / dt;

        float aX = 0.0f, aY = 0.0f, aZ = 0.0f;
        // Skipped on the first frame after a reseed, where the stored velocity is a zero
        // placeholder and differencing would give a false spike; the velocity change is divided by
        // the previous frame's dt.
        if (!justRecorded && lastDt > 0.0f) {
            aX = clampAcc((nvx - velX) / lastDt);
            aY = clampAcc((nvy - velY) / lastDt);
            aZ = clampAcc((nvz - velZ) / lastDt);
        }

        lastX = px; lastY = py; lastZ = pz;
        velX = nvx; velY = nvy; velZ = nvz;
        lastDt = dt;
        justRecorded = false;

        // Splits the frame into equal substeps no longer than 1/240 s; for dt = 0.01 that is
        // ceil(2.4) = 3 steps of about 0.00333 s.
        int steps = (int) Math.ceil(dt / SUB_DT);
        float h = dt / steps;
        // Per-substep blend for a low-pass with time constant ACC_TAU: for h = 0.00333, alpha = 1
        // − exp(−0.0667) ≈ 0.0645, so the smoothed acceleration moves about 6% toward the new
        // sample each substep.
        float alpha = 1.0f - (float) Math.exp(-h / ACC_TAU);
        float s = fin(strength) * DRIVE;

        // Stiffness ω² and damping 2ζω per unit mass; for the bust ω = 2π·3.5 ≈ 22.0, giving K ≈
        // 484 and C ≈ 15.4.
        final float BUST_K = omega(BUST_FREQ) * omega(BUST_FREQ);
        final float BUST_C = 2.0f * BUST_DAMP * omega(BUST_FREQ);
        final float SEAT_K = omega(SEAT_FREQ) * omega(SEAT_FREQ);
        final float SEAT_C = 2.0f * SEAT_DAMP * omega(SEAT_FREQ);

        float dPhi = stridePhase - stridePrev;
        if (dPhi > MAX_DPHI) dPhi = MAX_DPHI;
        else if (dPhi < -MAX_DPHI) dPhi = -MAX_DPHI;
        float phi0 = stridePrev;
        stridePrev = stridePhase;
        final boolean strideOn = strideSpeed > 0.0f && dPhi != 0.0f;
        final float strideScale = fin(strength) * strideSpeed;

        float shake0 = shakePrev;
        float dShake = shakePhase - shakePrev;
        shakePrev = shakePhase;
        final boolean shakeOn = shakeW > 0.0f;
        final float shakeScale = fin(strength) * shakeW;

        for (int i = 0; i < steps; i++) {
            accX += (aX - accX) * alpha;
            accY += (aY - accY) * alpha;
            accZ += (aZ - accZ) * alpha;

            float aU = (accX * ux + accY * uy + accZ * uz) * s;
            float aR = (accX * rx + accY * ry + accZ * rz) * s;
            float driveY = aU;
            float driveX = -aR;

            float bDy = driveY, bDx = driveX;
            float sDy = driveY * SEAT_DRIVE_GAIN, sDx = driveX * SEAT_DRIVE_GAIN;

            if (strideOn) {
                float phi = phi0 + dPhi * ((i + 0.5f) / steps);
                float swing = (float) Math.sin(LEG_SWING * phi);
                // Peaks twice per swing cycle; subtracting the mean keeps the average push at
                // zero, so walking bounces the parts without shifting where they rest.
                float down = Math.abs(swing) - ABS_SIN_MEAN;
                bDy += strideScale * BUST_FOOT_A * down;
                sDy += strideScale * SEAT_FOOT_A * down;
                bDx += strideScale * BUST_SWAY_A * swing;
                sDx += strideScale * SEAT_SWAY_A * swing;
            }

            if (shakeOn) {
                float ph = shake0 + dShake * ((i + 0.5f) / steps);
                // Vertical seat push is a sine plus its second harmonic; the sideways push is a
                // cosine mirrored by shakeSide, and the bust gets SHAKE_BUST, a quarter, of each.
                float seatY = SHAKE_SEAT_Y * (float) Math.sin(ph)
                        + SHAKE_SEAT_Y2 * (float) Math.sin(2.0f * ph);
                float seatX = -SHAKE_SEAT_X * (float) Math.cos(ph) * shakeSide;
                sDy += shakeScale * seatY;
                sDx += shakeScale * seatX;
                bDy += shakeScale * SHAKE_BUST * seatY;
                bDx += shakeScale * SHAKE_BUST * seatX;
            }

            // Semi-implicit Euler: each velocity is updated from spring, damping and drive, then
            // the new velocity advances the position.
            bustVX += (-BUST_K * bustX - BUST_C * bustVX + bDx) * h;
            bustVY += (-BUST_K * bustY - BUST_C * bustVY + bDy) * h;
            bustX += bustVX * h;
            bustY += bustVY * h;
            seatVX += (-SEAT_K * seatX - SEAT_C * seatVX + sDx) * h;
            seatVY += (-SEAT_K * seatY - SEAT_C * seatVY + sDy) * h;
            seatX += seatVX * h;
            seatY += seatVY * h;

            if (!Float.isFinite(bustX) || !Float.isFinite(bustY)
                    || !Float.isFinite(bustVX) || !Float.isFinite(bustVY)) {
                bustVX = bustVY = bustX = bustY = 0.0f;
            }
            if (!Float.isFinite(seatX) || !Float.isFinite(seatY)
                    || !Float.isFinite(seatVX) || !Float.isFinite(seatVY)) {
                seatVX = seatVY = seatX = seatY = 0.0f;
            }
        }
    }

    /**
     * Sideways offset of the chosen part, softly limited by tanh to ±0.6 and widened by up to 60%
     * while shaking; with shakeW = 1 the limit is 0.96, and a raw 0.96 reads as 0.96·tanh(1) ≈
     * 0.73.
     */
    public float dx(Part part) { 
        float x = part == Part.BUST ? bustX : seatX;
        float max = DX_MAX * reach();
        return max * (float) Math.tanh(x / max); 
    }
    private float reach() {
        return 1.0f + SHAKE_REACH * shakeW;
    }

    public float dy(Part part) {
        float y = part == Part.BUST ? bustY : seatY;
        float max = DY_MAX * reach();
        return max * (float) Math.tanh(y / max);
    }

    /**
     * Scale from the part's vertical offset: t = tanh(y/DY_MAX) lies in (−1, 1), so the result
     * stays between 0.85 (t near 1) and 1.1 (t near −1), and is 1 at rest.
     */
    public float lift(Part part) {
        float y = part == Part.BUST ? bustY : seatY;
        float t = (float) Math.tanh(y / DY_MAX);
        return 1.0f - 0.125f * t - 0.025f * t * t;
    }

    /**
     * Zeroes the motion state; the stored position is kept, but haveLast = false makes the next
     * update reseed it. shakeSide and lastDt keep their values.
     */
    public void reset() {
        bustX = bustY = bustVX = bustVY = 0.0f;
        seatX = seatY = seatVX = seatVY = 0.0f;
        velX = velY = velZ = 0.0f;
        accX = accY = accZ = 0.0f;
        stridePhase = stridePrev = strideSpeed = 0.0f;
        shakeW = shakePrev = shakePhase = 0.0f;
        haveLast = false;
        justRecorded = false;
    }

    private static float omega(float freqHz) {
        return (float) (2.0 * Math.PI) * freqHz;
    }

    private static float fin(float v) {
        return Float.isFinite(v) ? v : 0.0f;
    }

    private static float clampAcc(float a) {
        if (a > ACC_CLAMP) return ACC_CLAMP;
        if (a < -ACC_CLAMP) return -ACC_CLAMP;
        return a;
    }
}
