package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ML Kit's on-device text recogniser, whose engine is native Android code that no
 * JVM loads. process() writes the image as a PNG, hands it to Tesseract (Debian's tesseract-ocr)
 * and turns its TSV rows into ML Kit's own Text objects: one Line per Tesseract line (its words
 * joined by spaces, its box in pixels), grouped into TextBlocks by Tesseract's block number.
 */
public final class TextRecognition {

    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return TextRecognition::process;
    }

    private static Task<Text> process(InputImage image) {
        try {
            File png = File.createTempFile("ocr", ".png");
            try {
                try (FileOutputStream out = new FileOutputStream(png)) {
                    image.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "-", "tsv")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                String tsv = new String(tesseract.getInputStream().readAllBytes(),
                        StandardCharsets.UTF_8);
                if (tesseract.waitFor() != 0) {
                    throw new IOException("tesseract exited with " + tesseract.exitValue());
                }
                return Tasks.forResult(parse(tsv));
            } finally {
                png.delete();
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** TSV columns: level, page, block, paragraph, line, word, left, top, width, height, conf, text. */
    private static Text parse(String tsv) {
        List<Integer> blockOf = new ArrayList<>();
        List<Rect> boxes = new ArrayList<>();
        List<StringBuilder> words = new ArrayList<>();
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t", -1);
            if (f[0].equals("4")) {
                int left = Integer.parseInt(f[6]);
                int top = Integer.parseInt(f[7]);
                blockOf.add(Integer.parseInt(f[2]));
                boxes.add(new Rect(left, top, left + Integer.parseInt(f[8]),
                        top + Integer.parseInt(f[9])));
                words.add(new StringBuilder());
            } else if (f[0].equals("5") && f.length > 11 && !f[11].isBlank()) {
                StringBuilder line = words.get(words.size() - 1);
                line.append(line.length() == 0 ? "" : " ").append(f[11].trim());
            }
        }
        Map<Integer, List<Text.Line>> blocks = new LinkedHashMap<>();
        for (int i = 0; i < boxes.size(); i++) {
            if (words.get(i).length() > 0) {
                blocks.computeIfAbsent(blockOf.get(i), b -> new ArrayList<>()).add(new Text.Line(
                        words.get(i).toString(), boxes.get(i), List.of(), "und", null, List.of(),
                        0f, 0f));
            }
        }
        List<Text.TextBlock> textBlocks = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (List<Text.Line> lines : blocks.values()) {
            List<String> lineTexts = new ArrayList<>();
            for (Text.Line line : lines) {
                lineTexts.add(line.getText());
            }
            String text = String.join("\n", lineTexts);
            texts.add(text);
            textBlocks.add(new Text.TextBlock(text, null, List.of(), "und", null, lines));
        }
        return new Text(String.join("\n", texts), textBlocks);
    }
}
