/*
 * Hands out a new DocumentDetector on each call; no instance is shared.
 */
package com.taldevo.common.services.filetype;

import com.taldevo.common.services.filetype.detectors.DocumentDetector;

public class DetectorFactory {
    public static DocumentDetector getDocumentDetector() {
        return new DocumentDetector();
    }
}
