package com.dorrarex.SDK;

/**
 * Which file of an item a download report is about.
 */
enum DownloadStatus {
    /** A preload ad's video, stored as "cache/&lt;videoName&gt;.mp4". */
    VIDEO,
    /** A preload ad's endcard archive, stored as "cache/&lt;htmlName&gt;.zip" and unpacked into its endcard folder. */
    ENDCARD,
    /** A preload ad's interactive endcard archive, stored packed as "cache/&lt;archiveName&gt;.zip". */
    ARCHIVE,
    /** The single file of any other item, such as the splash image. */
    RESOURCE
}
