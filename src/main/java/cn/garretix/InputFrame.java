package cn.garretix;

/**
 * A camera frame of the engine. The Java side only passes it on to the engine.
 */
public class InputFrame {
}
