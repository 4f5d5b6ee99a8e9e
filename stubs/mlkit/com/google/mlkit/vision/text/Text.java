/*
 * Stand-in for ML Kit's recognized Text: blocks of lines of elements (words), each element with
 * its text and its bounding box in image pixels.
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class Text {
    private final List<TextBlock> blocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() { return blocks; }

    public static final class TextBlock {
        private final List<Line> lines = new ArrayList<>();
        public List<Line> getLines() { return lines; }
    }

    public static final class Line {
        private final List<Element> elements = new ArrayList<>();
        public List<Element> getElements() { return elements; }
    }

    public static final class Element {
        private final String text; private final Rect box;
        Element(String text, Rect box) { this.text = text; this.box = box; }
        public String getText() { return text; }
        public Rect getBoundingBox() { return box; }
    }

    /** Adds a word under the given block and line, creating them as they first appear. */
    void add(String blockKey, String lineKey, String word, Rect box, List<String> blockKeys, List<String> lineKeys) {
        int b = blockKeys.indexOf(blockKey);
        if (b < 0) { blockKeys.add(blockKey); blocks.add(new TextBlock()); lineKeys.add(null); b = blocks.size() - 1; }
        TextBlock block = blocks.get(b);
        if (!lineKey.equals(lineKeys.get(b))) { lineKeys.set(b, lineKey); block.lines.add(new Line()); }
        block.lines.get(block.lines.size() - 1).elements.add(new Element(word, box));
    }
}
