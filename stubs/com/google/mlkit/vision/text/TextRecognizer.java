package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

/** Stand-in for ML Kit's TextRecognizer, with the one call that the app makes. See TextRecognition. */
public interface TextRecognizer {
    Task<Text> process(InputImage image);
}
