// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1011 stands in for a native image: width, height and pixels (ABGR ints, as the game keeps
// them), read from and written to PNG with ImageIO.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final class_1012 format;
    private final int width;
    private final int height;
    private final int[] pixels;

    public class_1011(int width, int height, boolean clear) {
        this(class_1012.field_4997, width, height, clear);
    }

    public class_1011(class_1012 format, int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        // Always zero-filled, whatever clear says; the game leaves the pixels undefined when clear
        // is false.
        this.pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream input) throws IOException {
        BufferedImage read = ImageIO.read(input);
        if (read == null) throw new IOException("Could not decode image");
        class_1011 image = new class_1011(read.getWidth(), read.getHeight(), false);
        for (int y = 0; y < image.height; y++)
            for (int x = 0; x < image.width; x++)
                image.pixels[y * image.width + x] = swapRedBlue(read.getRGB(x, y));
        return image;
    }

    public static class_1011 method_49277(byte[] bytes) throws IOException {
        return method_4309(new ByteArrayInputStream(bytes));
    }

    private static int swapRedBlue(int color) {
        return (color & 0xFF00FF00) | (color >>> 16 & 0xFF) | (color & 0xFF) << 16;
    }

    public class_1012 method_4318() {
        return format;
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    public int method_4315(int x, int y) {
        return pixels[index(x, y)];
    }

    public void method_4305(int x, int y, int color) {
        pixels[index(x, y)] = color;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        return y * width + x;
    }

    public void method_4317(class_1011 source) {
        System.arraycopy(source.pixels, 0, pixels, 0, Math.min(pixels.length, source.pixels.length));
    }

    /** Scales the w x h area at (x, y) to the whole of the target image (nearest pixel). */
    public void method_4300(int x, int y, int w, int h, class_1011 target) {
        // Nearest pixel here, where the game resamples with stb_image_resize, so scaled edges
        // differ.
        for (int ty = 0; ty < target.height; ty++)
            for (int tx = 0; tx < target.width; tx++)
                target.pixels[ty * target.width + tx] = method_4315(x + tx * w / target.width, y + ty * h / target.height);
    }

    private BufferedImage toBufferedImage() {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                out.setRGB(x, y, swapRedBlue(pixels[y * width + x]));
        return out;
    }

    public void method_4314(Path path) throws IOException {
        if (!ImageIO.write(toBufferedImage(), "png", path.toFile())) throw new IOException("No PNG writer");
    }

    public byte[] method_24036() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(toBufferedImage(), "png", out)) throw new IOException("No PNG writer");
        return out.toByteArray();
    }

    @Override
    public void close() {
    }

    public enum class_1012 {
        field_4997
    }
}
