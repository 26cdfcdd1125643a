package cz.alrino.android.tvprogram.imageloader;

/**
 * Marker interface for bitmap postprocessing.
 */
interface IBitmapPostprocessor {

}
