// Stand-in for Minecraft's RandomSource: a source of random numbers.
package net.minecraft.util;

public class RandomSource extends java.util.Random {
}
