/*
 * Inherits all its file-serving behaviour from androidx `FileProvider` and adds nothing.
 */
package com.brilevio.paperback.util;

public class PaperbackFileProvider extends androidx.core.content.FileProvider {
}
