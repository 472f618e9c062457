/*
 * Cuts isometric building images in the working directory into square tiles of a given size, then
 * writes a tiled PNG and a building definition for each. main checks the single numeric argument
 * and passes each file whose name ends in _<NS>x<EW>.png to generateCuttingImage. That method
 * reads the tile counts from the name, pads the source, copies tiles into a grid and writes the
 * PNG. It then calls generateDatFile, which writes tile references that must match that grid
 * layout.
 */
package application;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Main {
    public static void main(String[] args) {
        if (args.length != 1) {
            System.out.println("パラメータが不正です。PakSetサイズを第1パラメータに指定してください。");
            return;
        }
        // Only digit strings pass, so parseInt below does not see signs or letters.
        if (!args[0].matches("^\\d+$")) {
            System.out.println("パラメータが不正です。数値を指定してください。");
            return;
        }
        int pakSet = Integer.parseInt(args[0]);
        File curDir = new File(".");
        File[] files = curDir.listFiles();
        for (File subFile : files) {
            if (isTargetPNGFile(subFile.getName())) {
                System.out.println("入力ファイル : " + subFile.getName());
                generateCuttingImage(pakSet, subFile);
            }
        }
    }

    private static boolean isTargetPNGFile(String filename) {
        return filename.matches("^.*_\\d+x\\d+\\.png$");
    }

    private static void generateCuttingImage(int pakSet, File target) {
        BufferedImage srcImage;
        try {
            srcImage = ImageIO.read(target);
        } catch (IOException e) {
            System.out.println("ファイルのロードに失敗しました。");
            return;
        }
        int srcHeight = srcImage.getHeight();
        int posUnderscore = target.getName().lastIndexOf("_");
        int posDot = target.getName().lastIndexOf(".");
        // For house_3x2.png the text between the last underscore and the last dot is "3x2", giving
        // NS=3 and EW=2.
        String[] size = target.getName().substring(posUnderscore+1, posDot).split("x");
        int tilesNS = Integer.parseInt(size[0]); // 南北方向タイル数
        int tilesEW = Integer.parseInt(size[1]); // 東西方向タイル数
        // Subtracts the diagonal footprint height and rounds up; with pakSet 64, 3x2 and a
        // 200-pixel source: (200-48)/64 = 2.375, so 3 height tiles.
        int tilesHeight = (int)Math.ceil((double)(srcHeight - (tilesNS + tilesEW - 2) * pakSet / 4) / pakSet); // 高さ方向タイル数(計算値)
        BufferedImage genImage = new BufferedImage(tilesHeight * pakSet, tilesNS * tilesEW * pakSet, BufferedImage.TYPE_3BYTE_BGR);
        // Sized so every tile cut below stays inside the canvas; for the example above that is 160
        // wide and 3*64+48 = 240 tall.
        BufferedImage expandSrcImage = new BufferedImage((tilesNS + tilesEW) * pakSet / 2, tilesHeight * pakSet + (tilesNS + tilesEW -2) * pakSet / 4, BufferedImage.TYPE_3BYTE_BGR);
        Graphics expandGraphics = expandSrcImage.createGraphics();
        expandGraphics.setColor(new Color(231, 255, 255));
        expandGraphics.fillRect(0, 0, expandSrcImage.getWidth(), expandSrcImage.getHeight());
        // The source is bottom-aligned, so any shortfall in height becomes background-coloured
        // padding at the top.
        expandGraphics.drawImage(srcImage, 0, expandSrcImage.getHeight() - srcImage.getHeight(), null);
        Graphics genGraphics = genImage.getGraphics();
        for (int ns = 0; ns < tilesNS; ns++) {
            for (int ew = 0; ew < tilesEW; ew++) {
                for (int h = 0; h < tilesHeight; h++) {
                    // Row h=0 is the bottom of the building. For ns=0, ew=0, h=0 in the example,
                    // the cut starts at (64,128) and lands at (0,0). Output columns are height
                    // levels and output rows are ns+ew*tilesNS.
                    genGraphics.drawImage(expandSrcImage.getSubimage(
                            (tilesNS - ns - 1) * pakSet/2 + ew * pakSet / 2, 
                            (tilesHeight - h - 1) * pakSet + pakSet * (ns + ew) / 4, 
                            pakSet, pakSet), 
                            h * pakSet, (ns + ew * tilesNS) * pakSet, 
                            pakSet, pakSet, null);
                }
            }
        }
        // Turns, for example, house_3x2.png into house_3x2_cut.png.
        File generateFile = new File("./"+ target.getName().replaceAll(".png", "_cut.png"));
        try {
            ImageIO.write(genImage, "png", generateFile);
        } catch (IOException e) {
            System.out.println("ファイルの書き出しに失敗しました。 : " + generateFile.getName());
            return;
        }
        System.out.println("pngファイルを出力しました。 : " + generateFile.getName());
        generateDatFile(target, tilesNS, tilesEW, tilesHeight);
    }

    private static void generateDatFile(File target, int tilesNS, int tilesEW, int tilesHeight) {
        File genDatFile = new File("./"+ target.getName().replaceAll(".png", ".dat"));
        // An existing .dat is left unchanged and nothing is written.
        if (genDatFile.exists()) {
            return;
        }
        String pngName = target.getName().replaceAll(".png", "_cut");
        try(BufferedWriter bw = new BufferedWriter(new FileWriter(genDatFile))) {
            bw.write("obj=building\n");
            // Uses the name up to the last underscore, e.g. "house".
            bw.write("name=" + target.getName().substring(0, target.getName().lastIndexOf("_")) + "\n");
            bw.write("copyright=\n");
            bw.write("intro_year=\n");
            bw.write("type=\n");
            bw.write("level=\n");
            bw.write("needs_ground=0\n");
            // EW is listed before NS, with a fixed third value of 1.
            bw.write("Dims=" + tilesEW + "," + tilesNS + "," + 1 + "\n");
            for (int ns = 0; ns < tilesNS; ns++) {
                for (int ew = 0; ew < tilesEW; ew++) {
                    for (int h = 0; h < tilesHeight; h++) {
                        // The ".row.column" suffix must match the grid position used in
                        // generateCuttingImage; change both loops together.
                        bw.write("BackImage[0][" + ns + "][" + ew + "][" + h + "][0]=" + pngName + "." + (ns + ew * tilesNS) + "." + h + "\n");
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("datファイルの書き出しに失敗しました。");
            return;
        }
        System.out.println("datファイルを出力しました。 : " + genDatFile.getName());
    }
}
