/*
 * Matches a path's extension against a fixed set of PDF, text, office and OpenDocument formats.
 */
package com.taldevo.common.services.filetype.detectors;

import com.taldevo.utils.FileNameResolver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells documents from other files by the extension of their path.
 */
public class DocumentDetector {
    private static final Set<String> DOCUMENT_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "pdf", "txt", "rtf", "csv", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp"));

    public boolean isDocument(String path) {
        String ext = FileNameResolver.getExtension(path);
        // A null extension means the path is not a document. The extension is lowercased before
        // the lookup, so upper-case forms match too.
        return ext != null && DOCUMENT_EXTENSIONS.contains(ext.toLowerCase());
    }
}
