package com.talrabex.insight.server.mediacreation;

/**
 * Stand-in for the outside media server's batch profile, which can't be had: the five fixed
 * pixel sizes of the long side that derivative images are made at, smallest first.
 */
public interface IMediaBatchProfileResolution {

	int[] PIXEL_SIZES = { 96, 192, 384, 768, 2000 };
}
