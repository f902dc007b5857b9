// Stand-in for blaze3d's RenderTarget: the frame buffer a frame is drawn into; it holds no pixels here.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
