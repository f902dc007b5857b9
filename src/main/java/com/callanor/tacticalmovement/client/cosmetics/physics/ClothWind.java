/*
 * Converts sampled environment inputs into the wind, drag and gravity scale a ClothSim reads. Each
 * update clamps the inputs, then advances the wetness, storm and swim state and three noise
 * phases. It builds a target wind vector from breeze, area fields, gusts and fire heat, and moves
 * the stored outputs toward it with exponential smoothing. The Forces getters return what the last
 * update stored, except gravityScale, which is computed from wetness and swim state on every call,
 * so update should run before the cloth steps for a frame.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

/**
 * A {@link ClothSim.Forces Forces} source that turns sampled weather, area fields, fire and
 * water state into a slowly wandering wind, drag and gravity scale for the cloth.
 *
 * <p>A slow-reacting <b>storm</b> ramp (thunder and dust/sand raise it) changes how the wind
 * wanders: a calm breeze turns slowly with soft gusts, a storm keeps a steadier heading with
 * faster, wider gusts.</p>
 *
 * <p>Direction, gust strength and fire flicker come from 1-D value noise, so the wind wanders
 * instead of snapping. Every target is approached through first-order smoothing.</p>
 */
public final class ClothWind implements ClothSim.Forces {

    // --- tuning --------------------------------------------------------------------------------
    /** Base wind acceleration outdoors in clear weather. */
    private static final float CALM_BREEZE = 0.6f;
    /**
     * Breeze added per unit of rain or thunder intensity, scaled by outdoor exposure; full thunder
     * alone adds 4.0 on top of the calm 0.6.
     */
    private static final float RAIN_BREEZE = 2.0f;
    private static final float THUNDER_BREEZE = 4.0f;
    /** Extra acceleration per unit of area field, on top of the weather breeze. */
    private static final float SNOW_PER_POINT = 0.30f;
    private static final float DUST_PER_POINT = 0.50f;
    private static final float SAND_PER_POINT = 0.80f;
    private static final float MIST_PER_POINT = 0.10f;
    /** Fraction of the area and fire wind that still applies fully indoors. */
    private static final float AREA_INDOORS_KEEP = 0.6f;
    /** Seconds of full rain to soak from dry. */
    private static final float RAIN_WET_SECONDS = 20.0f;
    /** Seconds to dry fully with no fire nearby. */
    private static final float DRY_SECONDS = 30.0f;
    /** Wind smoothing time-constant: how quickly the applied vector follows its target. */
    private static final float SMOOTH_TAU = 0.7f;
    /** Largest frame delta integrated in one update. */
    private static final float MAX_DT = 0.5f;
    /** How much the player's horizontal velocity is subtracted from the wind; 0 disables it. */
    private static final float APPARENT_WIND = 0.0f;

    private static final float TWO_PI = (float) (Math.PI * 2.0);

    /** Noise offsets — distinct so direction / gust / flicker wander independently. */
    private static final float SEED_DIR = 17.31f;
    private static final float SEED_GUST = 91.7f;
    private static final float SEED_FLICKER = 5.13f;

    // --- state ---------------------------------------------------------------------------------
    /** Accumulated seconds of updates. */
    private float clock;
    /**
     * Noise coordinates, each advanced at its own rate per update; the storm level changes the
     * direction and gust rates.
     */
    private float dirPhase, gustPhase, flickerPhase;
    private float storm;          // 0..1 slow ramp toward a full storm
    private float submerged;      // 0..1 smoothed swim state
    private float wet;            // 0..1 persistent wetness

    /**
     * Starts at 0.02, the same light drag still() returns, so a fresh instance damps like still
     * air before its first update.
     */
    private float drag = 0.02f;

    // --- outputs -------------------------------------------------------------------------------
    private float windX, windY, windZ, strength;

    /** The per-update inputs (caller-owned, reused). Out-of-range or non-finite values are clamped. */
    public static final class Inputs {
        /** Rain intensity {@code [0,1]}. */
        public float rain;
        /** Thunder intensity {@code [0,1]}. */
        public float thunder;
        /** Player is in water. */
        public boolean inWater;
        /** Player was wet recently; while set, wetness does not dry. */
        public boolean wetRecently;
        /** Snow field {@code [0,10]}. */
        public float snow;
        /** Dust field {@code [0,10]}. */
        public float dust;
        /** Sand field {@code [0,10]}. */
        public float sand;
        /** Water-area field {@code [0,10]}. */
        public float water;
        /** Mist field {@code [0,10]}. */
        public float mist;
        /** Fire field {@code [0,10]}. */
        public float fire;
        /** Outdoor exposure {@code [0,1]}. */
        public float outdoors;
        /** Player horizontal velocity (blocks/s), scaled by {@code APPARENT_WIND}. */
        public float playerVX, playerVZ;
    }

    /**
     * Advances the wind by one frame.
     *
     * @param dt      raw elapsed seconds; clamped to {@code [0, MAX_DT]}, non-finite counts as 0
     * @param timeSec monotonic seconds (not used)
     * @param in      sampled inputs
     */
    public void update(float dt, float timeSec, Inputs in) {
        // finiteOr maps NaN or infinity to the lower bound and clamps everything else; dt 2
        // becomes 0.5, and dt −1 becomes 0.
        dt = finiteOr(dt, 0f, MAX_DT);
        float rain    = finiteOr(in.rain, 0f, 1f);
        float thunder = finiteOr(in.thunder, 0f, 1f);
        float snow    = finiteOr(in.snow, 0f, 10f);
        float dust    = finiteOr(in.dust, 0f, 10f);
        float sand    = finiteOr(in.sand, 0f, 10f);
        float waterArea = finiteOr(in.water, 0f, 10f);
        float mist    = finiteOr(in.mist, 0f, 10f);
        float fire    = finiteOr(in.fire, 0f, 10f);
        float outdoors = finiteOr(in.outdoors, 0f, 1f);

        clock += dt;

        // 1 ▸ WETNESS — full in water, soaks up in rain or water areas, and otherwise dries
        //     (faster near fire) unless the player was wet recently.
        if (in.inWater) {
            // In water, wetness jumps straight to full with no soaking time.
            wet = 1f;
        } else {
            // Example: full rain alone soaks at 1/20 per second, reaching full in 20 s; a
            // water-area field of 10 adds the same again, halving that time.
            float soak = (rain + waterArea * 0.1f) / RAIN_WET_SECONDS;
            // Any soaking in this update rules out drying in the same update.
            if (soak > 0f) wet = Math.min(1f, wet + soak * dt);
            else if (!in.wetRecently) {
                // Fire speeds up drying: fire 10 gives a factor of 3, drying from full in 10 s
                // instead of 30.
                float fireDry = 1f + 0.20f * fire;
                wet = Math.max(0f, wet - dt * fireDry / DRY_SECONDS);
            }
        }

        // 2 ▸ STORM — slow-reacting ramp driven by sand/dust areas and thunder.
        float stormTarget = clamp01((sand + dust) * 0.05f + thunder * 0.5f);
        // Time constant 2 s. Example: sand 10 alone targets 0.5, full thunder adds another 0.5,
        // and the sum is clamped to 1.
        storm += (stormTarget - storm) * alpha(dt, 2.0f);

        // 3 ▸ DIRECTION — slowly wandering heading; storms turn it slower and less far.
        float dirRate = lerp(0.05f, 0.012f, storm);
        // The heading's noise coordinate drifts at 0.05 per second in calm air and at 0.012 in a
        // full storm.
        dirPhase += dt * dirRate;
        float dirAmplitude = lerp(1.00f, 0.55f, storm);
        // Noise in [0,1] lets a calm heading range over a full turn, but a full storm only over
        // 55% of one, about 198°.
        float heading = TWO_PI * dirAmplitude * vnoise(dirPhase + SEED_DIR);

        // 4 ▸ GUST — multiplier in [0.4, 1.8]; storms speed up the gust noise and widen its swing.
        float gustRate = lerp(0.25f, 0.9f, storm);
        gustPhase += dt * gustRate;
        // Noise is recentred to [−1,1] and scaled by the swing: calm gives 0.7 to 1.3, and a full
        // storm gives 0.2 to 1.8 before the clamp lifts the low end to 0.4.
        float gust = 1f + (vnoise(gustPhase + SEED_GUST) * 2f - 1f) * lerp(0.3f, 0.8f, storm);
        gust = clamp(gust, 0.4f, 1.8f);

        flickerPhase += dt * 7.3f;             // fast — fire flicker

        // 5 ▸ BASE MAGNITUDE — weather breeze outdoors plus the area fields, times the gust;
        //     wetness halves it at most.
        float weatherBase = (CALM_BREEZE + RAIN_BREEZE * rain + THUNDER_BREEZE * thunder) * outdoors;
        // Area fields still blow at 60% indoors, while the weather breeze falls to zero with
        // outdoors. Example: clear weather fully outdoors with no fields gives 0.6 × gust, and
        // full wetness halves that.
        float areaWind = (SNOW_PER_POINT * snow + DUST_PER_POINT * dust + SAND_PER_POINT * sand + MIST_PER_POINT * mist)
                * lerp(AREA_INDOORS_KEEP, 1f, outdoors);
        float magnitude = (weatherBase + areaWind) * gust * (1f - 0.5f * wet);

        // 6 ▸ HEAT — fire lifts the cloth upward, with a small flicker; wetness damps it.
        float keep = lerp(AREA_INDOORS_KEEP, 1f, outdoors);
        // Fire 1 gives 0.5 and fire 10 gives 2.0 before the indoor share; fire below 1 gives less
        // than 0.5.
        float heatMag = fire <= 0f ? 0f : (0.5f + (fire - 1f) * (1f / 6f)) * keep;
        // The flicker factor swings by up to ±0.025·fire, for example ±0.25 at fire 10.
        heatMag *= 1f + (vnoise(flickerPhase + SEED_FLICKER) - 0.5f) * 0.5f * fire * 0.1f;
        heatMag *= 1f - 0.5f * wet;

        // 7 ▸ TARGET VECTOR — horizontal wind along the heading, heat as vertical lift.
        submerged += ((in.inWater ? 1f : 0f) - submerged) * alpha(dt, 0.4f);
        // With APPARENT_WIND at 0, the player velocity terms add nothing.
        float tx = (float) Math.cos(heading) * magnitude - in.playerVX * APPARENT_WIND;
        float tz = (float) Math.sin(heading) * magnitude - in.playerVZ * APPARENT_WIND;

        float ty = heatMag;

        // 8 ▸ SWIM — submerged, the wind fades to a faint current with a slight rise.
        if (submerged > 0f) {
            // Blends toward a 0.15 current along the same heading, weighted by the swim state.
            // That state is smoothed with a 0.4 s time constant, so entering water fades the wind
            // rather than cutting it.
            tx = lerp(tx, (float) Math.cos(heading) * 0.15f, submerged);
            tz = lerp(tz, (float) Math.sin(heading) * 0.15f, submerged);
            ty = lerp(ty, 0.03f, submerged);
        }

        // Example: at dt 0.05, a ≈ 0.069, closing about 7% of the gap per frame.
        float a = alpha(dt, SMOOTH_TAU);
        windX += (tx - windX) * a;
        windY += (ty - windY) * a;
        windZ += (tz - windZ) * a;

        // Light drag in air (slightly more in mist), heavy drag under water.
        float targetDrag = lerp(0.02f + 0.001f * mist, 0.25f, submerged);
        // Drag ranges from 0.02 in air (0.03 at mist 10) to 0.25 fully submerged, approached with
        // a 0.4 s time constant.
        drag += (targetDrag - drag) * alpha(dt, 0.4f);

        // Smooths the horizontal length of the already smoothed wind, using the same factor.
        strength += (((float) Math.sqrt(windX * windX + windZ * windZ)) - strength) * a;
    }

    // --- ClothSim.Forces -----------------------------------------------------------------------

    @Override
    public float gravityScale() {
        // Wet drapes heavier; submerged, buoyancy pulls the cloth toward neutral.
        return lerp(1f + 0.6f * wet, 0.25f, submerged);
    }

    @Override
    public float drag() {
        return drag;
    }

    @Override
    public float windX() {
        return windX;
    }

    @Override
    public float windY() {
        return windY;
    }

    @Override
    public float windZ() {
        return windZ;
    }

    // --- readouts ------------------------------------------------------------------------------

    /** Smoothed horizontal wind magnitude. */
    public float strength() {
        return strength;
    }

    /** The persistent wetness in {@code [0,1]}. */
    public float wetness() {
        return wet;
    }

    // --- math ----------------------------------------------------------------------------------

    /** Smoothing factor for a first-order lowpass: how much of {@code (target − current)} to close this {@code dt}. */
    private static float alpha(float dt, float tau) {
        // The exponential form makes smoothing independent of how time is split: two updates of
        // dt/2 leave the same remaining gap as one update of dt. A non-positive dt changes
        // nothing.
        return dt <= 0f ? 0f : 1f - (float) Math.exp(-dt / tau);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static float clamp01(float v) {
        return clamp(v, 0f, 1f);
    }

    /**
     * NaN and ±infinity both map to lo rather than to either bound.
     */
    private static float finiteOr(float v, float lo, float hi) {
        return Float.isFinite(v) ? clamp(v, lo, hi) : lo;
    }

    // --- 1-D value noise (a low-frequency wandering signal, [0,1]) ------------------------------

    /**
     * Smooth value noise at {@code x} — interpolation between two integer-hashed lattice values
     * with a smoothstep curve. NaN or very large inputs return 0.5.
     */
    private static float vnoise(float x) {
        // Very large or NaN coordinates are cut off before floor's result is cast to int.
        if (Float.isNaN(x) || x > 1.0e6f || x < -1.0e6f) return 0.5f;
        int i = (int) Math.floor(x);
        float f = x - i;
        // Smoothstep of the fraction gives zero slope at lattice points; for example, f 0.25 maps
        // to 0.15625.
        float u = f * f * (3f - 2f * f);
        // The result lies between the hashed values at the two lattice points around x, so it
        // stays within [0,1].
        return lerp(hash01(i), hash01(i + 1), u);
    }

    private static float hash01(int n) {
        n = (n << 13) ^ n;
        // Java int arithmetic wraps on overflow, so the mix is well defined for every int.
        int m = n * (n * n * 15731 + 789221) + 1376312589;
        // Masking the sign bit leaves 0 to 2147483647, which the factor scales into [0,1].
        return (m & 0x7fffffff) * (1f / 2147483647f);
    }
}
