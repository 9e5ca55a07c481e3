/*
 * A FileProvider subclass that adds no behaviour of its own.
 */
package com.calretra.app;

import androidx.core.content.FileProvider;

public final class SupportCameraProvider extends FileProvider { }
