/*
 * Plain holder for one saved status entry's names, path, size label and type.
 */
package com.obrovel.statusdownloader;

public class OfflineFile {
    String nameFile;
    String nameThumb;
    String path;
    String size;
    String type;
}
