/*
 * Subclasses androidx FileProvider with no added behavior or overrides.
 */
package com.daltario.ecg.utils

import androidx.core.content.FileProvider

class PdfFileProvider : FileProvider()
