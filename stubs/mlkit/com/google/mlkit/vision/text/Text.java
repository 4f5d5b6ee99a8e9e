/*
 * Stand-in for ML Kit's recognized Text: blocks of lines of elements (words), each with its text
 * and its bounding box in image pixels.
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class Text {
    private final List<TextBlock> blocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() { return blocks; }

    public String getText() {
        StringBuilder out = new StringBuilder();
        for (TextBlock block : blocks) out.append(block.getText()).append('\n');
        return out.toString().trim();
    }

    /** Common parts of blocks, lines and elements. */
    abstract static class Part {
        final Rect box = new Rect();
        boolean empty = true;
        public Rect getBoundingBox() { return empty ? null : box; }
        void include(Rect other) { if (empty) box.set(other); else box.union(other); empty = false; }
    }

    public static final class TextBlock extends Part {
        private final List<Line> lines = new ArrayList<>();
        public List<Line> getLines() { return lines; }
        public String getText() {
            StringBuilder out = new StringBuilder();
            for (Line line : lines) out.append(line.getText()).append('\n');
            return out.toString().trim();
        }
    }

    public static final class Line extends Part {
        private final List<Element> elements = new ArrayList<>();
        public List<Element> getElements() { return elements; }
        public String getText() {
            StringBuilder out = new StringBuilder();
            for (Element element : elements) out.append(element.getText()).append(' ');
            return out.toString().trim();
        }
    }

    public static final class Element extends Part {
        private final String text;
        Element(String text, Rect box) { this.text = text; include(box); }
        public String getText() { return text; }
    }

    /** Adds a word under the given block and line, creating them as they first appear. */
    void add(String blockKey, String lineKey, String word, Rect box, List<String> blockKeys, List<String> lineKeys) {
        int b = blockKeys.indexOf(blockKey);
        if (b < 0) { blockKeys.add(blockKey); blocks.add(new TextBlock()); lineKeys.add(null); b = blocks.size() - 1; }
        TextBlock block = blocks.get(b);
        if (!lineKey.equals(lineKeys.get(b))) { lineKeys.set(b, lineKey); block.lines.add(new Line()); }
        Line line = block.lines.get(block.lines.size() - 1);
        line.elements.add(new Element(word, box));
        line.include(box); block.include(box);
    }
}
