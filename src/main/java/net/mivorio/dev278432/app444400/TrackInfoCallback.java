package net.mivorio.dev278432.app444400;

/**
 * Receives the result of a MetadataTask or AssetInfoTask on the UI thread.
 */
interface TrackInfoCallback
{
    /** info is null when the tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
