/*
 * Part of a stand-in for the publisher's backend, because no registry serves it: makes the files
 * the backend would host (issue zips holding a small PDF, solid-colour cover PNGs).
 */
package stubbackend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class StubFiles {

    private StubFiles() {}

    /**
     * A zip with one entry, entryName, holding a PDF of the given pages (one line of text each).
     */
    static byte[] zipWithPdf(String entryName, List<String> pageTexts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(pdf(pageTexts));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /**
     * A minimal valid PDF 1.4: A4 pages, Helvetica text, a correct cross-reference table.
     */
    static byte[] pdf(List<String> pageTexts) {
        int pages = pageTexts.size();
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages; i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842]"
                    + " /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            String content = "0.9 0.9 0.9 rg 36 36 523 770 re f\n0 0 0 rg\n"
                    + "BT /F1 28 Tf 72 720 Td (" + pdfText(pageTexts.get(i)) + ") Tj ET\n"
                    + "BT /F1 14 Tf 72 690 Td (Page " + (i + 1) + " of " + pages + ") Tj ET\n";
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\n")
                .append("startxref\n").append(xref).append("\n%%EOF\n");
        // Every character is ASCII (see pdfText), so string length equals byte offset.
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    // Printable ASCII only, with the PDF string delimiters escaped.
    private static String pdfText(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                builder.append('\\').append(c);
            } else if (c >= 32 && c < 127) {
                builder.append(c);
            } else {
                builder.append('?');
            }
        }
        return builder.toString();
    }

    static byte[] png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
