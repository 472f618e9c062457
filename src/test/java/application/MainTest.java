/*
 * Runs application.Main as a separate JVM in a temporary folder, then checks the cut PNGs, the
 * .dat files and the console messages it leaves there. The image helper writes test PNGs whose
 * pixel colours encode their own coordinates, so any pixel in a cut image can be traced back to
 * its source position. The run helper starts the process in that folder and returns its merged
 * output, and the file helper resolves names inside the same folder.
 */
package application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    /**
     * Fill colour expected wherever a cut image has no source pixels, such as the padding above a
     * short image.
     */
    private static final int BACKGROUND = new Color(231, 255, 255).getRGB();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // 画素ごとに位置で色が決まる画像 (赤 = x, 緑 = y)
    private BufferedImage image(String name, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Color rejects channel values above 255, so widths and heights must stay at or
                // below 256; for example, pixel (69, 23) becomes red 69, green 23.
                image.setRGB(x, y, new Color(x, y, 0).getRGB());
            }
        }
        ImageIO.write(image, "png", file(name));
        return image;
    }

    // 利用者と同じく、作業フォルダで application.Main を別プロセスとして起動する
    private String run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
                "-cp", System.getProperty("java.class.path"), "application.Main"));
        command.addAll(Arrays.asList(args));
        // Stderr is merged into the returned text so that error messages can be asserted, and the
        // working directory is where Main looks for the PNGs.
        Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
        // Output is read to the end before waiting, so a full pipe cannot block the child process;
        // the exit code is not checked.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    private File file(String name) {
        return new File(folder.getRoot(), name);
    }

    @Test
    public void cut() throws Exception {
        BufferedImage house = image("house_2x3.png", 160, 176);
        BufferedImage tower = image("tower_1x1.png", 64, 100);
        image("notes.png", 10, 10);
        run("64");
        BufferedImage cut = ImageIO.read(file("house_2x3_cut.png"));
        // 128 is two 64-pixel columns, one per height level, and 384 is six rows, one per ns/ew
        // tile of the 2x3 footprint.
        assertEquals(128, cut.getWidth());
        assertEquals(384, cut.getHeight());
        // ns=0, ew=1, h=1 のタイルは行 0+1*2、列 1 に置かれ、元画像の (64, 16) から切り出される
        assertEquals(house.getRGB(64 + 5, 16 + 7), cut.getRGB(64 + 5, 2 * 64 + 7));
        // tower は高さ 2 段 (128)、元画像は下詰めで上 28 ドットは背景色になる
        BufferedImage towerCut = ImageIO.read(file("tower_1x1_cut.png"));
        // 128 - 100 = 28, so row 27 is still padding and row 28 holds source row 0.
        assertEquals(BACKGROUND, towerCut.getRGB(64 + 3, 27));
        assertEquals(tower.getRGB(3, 0), towerCut.getRGB(64 + 3, 28));
        // A name without the _WxH size suffix must produce no cut image.
        assertFalse(file("notes_cut.png").exists());
    }

    @Test
    public void dat() throws Exception {
        image("house_2x3.png", 160, 176);
        image("shed_1x1.png", 64, 64);
        // This existing .dat must survive unchanged, while its cut image is still written.
        Files.writeString(file("shed_1x1.dat").toPath(), "name=mine\n");
        run("64");
        List<String> lines = Files.readAllLines(file("house_2x3.dat").toPath());
        assertTrue(lines.contains("obj=building"));
        assertTrue(lines.contains("name=house"));
        assertTrue(lines.contains("Dims=3,2,1"));
        // 12 = 2 ns × 3 ew × 2 heights.
        assertEquals(12, lines.stream().filter(line -> line.startsWith("BackImage")).count());
        for (int ns = 0; ns < 2; ns++) {
            for (int ew = 0; ew < 3; ew++) {
                for (int h = 0; h < 2; h++) {
                    // Tile index is ns + ew * 2, so ns=1, ew=2 gives tile 5.
                    String line = "BackImage[0][" + ns + "][" + ew + "][" + h + "][0]=house_2x3_cut." + (ns + ew * 2) + "." + h;
                    assertTrue(line, lines.contains(line));
                }
            }
        }
        assertEquals("name=mine\n", Files.readString(file("shed_1x1.dat").toPath()));
        assertTrue(file("shed_1x1_cut.png").exists());
    }

    @Test
    public void argumentCheck() throws Exception {
        image("house_1x1.png", 64, 64);
        assertTrue(run().contains("PakSetサイズを第1パラメータに指定してください。"));
        assertTrue(run("64", "128").contains("PakSetサイズを第1パラメータに指定してください。"));
        assertTrue(run("abc").contains("数値を指定してください。"));
        // Rejected arguments must leave no files behind.
        assertArrayEquals(new String[] {"house_1x1.png"}, folder.getRoot().list());
    }

    @Test
    public void loadFailure() throws Exception {
        image("house_1x1.png", 64, 64);
        byte[] png = Files.readAllBytes(file("house_1x1.png").toPath());
        // Keeping only the first 40 bytes makes the PNG unreadable.
        Files.write(file("broken_1x1.png").toPath(), Arrays.copyOf(png, 40));
        assertTrue(run("64").contains("ファイルのロードに失敗しました。"));
        // A failed load must not stop the other images from being cut.
        assertTrue(file("house_1x1_cut.png").exists());
    }
}
