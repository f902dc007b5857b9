// Stand-in for blaze3d's CommandEncoder: GPU command recorder (does nothing here).
package com.mojang.blaze3d.systems;

public class CommandEncoder {
}
