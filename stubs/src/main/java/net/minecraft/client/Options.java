// Stand-in for Minecraft's Options: the key mappings, camera type, FOV and view bobbing.
package net.minecraft.client;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65);
    public final KeyMapping keyDown = new KeyMapping("key.back", 83);
    public final KeyMapping keyRight = new KeyMapping("key.right", 68);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", -100);
    public final KeyMapping keyUse = new KeyMapping("key.use", -99);
    public final KeyMapping keyChat = new KeyMapping("key.chat", 84);
    public KeyMapping[] keyMappings = KeyMapping.ALL.values().toArray(new KeyMapping[0]);
    /**
     * These are fixed defaults, whereas Minecraft's Options loads saved values from options.txt in
     * the game directory when constructed.
     */
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Boolean> bobView() {
        return bobView;
    }

    public OptionInstance<Double> screenEffectScale() {
        return screenEffectScale;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
