/*
 * Static file helpers that read a whole file into memory, build a throwaway file path in the cache
 * directory, and copy a raw app resource onto disk. Their failures surface differently: readBytes
 * wraps them in CoreException, while copyRawResource prints them and reports them through a false
 * return.
 */
package core.util;

import core.CoreConfig;
import core.CoreException;
import core.support.CacheDirectory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.Random;

/**
 * biblioteca de utilitários para arquivos
 */
public class FileUtils {

    /**
     * retorna os bytes de um arquivo
     *
     * @param file arquivo
     * @return bytes
     */
    public static byte[] readBytes(File file) {
        try {
            RandomAccessFile f = new RandomAccessFile(file, "r");
            try {
                long longLength = f.length();
                // The cast truncates sizes past the int range: a file of 2^31 bytes casts to
                // -2147483648, which differs from the long length, so the check below rejects it
                // instead of allocating a wrong-sized array.
                int length = (int) longLength;
                if (length != longLength)
                    throw new IOException("File size >= 2 GB");
                byte[] data = new byte[length];
                f.readFully(data);
                return data;
            } finally {
                f.close();
            }
        } catch (Exception e) {
            throw new CoreException(e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * método de escrita de arquivo temporário em cache de aplicação
     *
     * @return File
     */
    public static File createTempFile() {
        // Only a path is built here and nothing is written; nextInt can be negative, which gives
        // names like -42.tmp, and two calls can pick the same number.
        File file = new File(
            CacheDirectory.getCacheDirectory(),
            String.format(
                Locale.getDefault(),
                "%d.tmp",
                new Random().nextInt()
            )
        );
        file.deleteOnExit();
        return file;
    }

    /**
     * copia um recurso raw para arquivo
     *
     * @param rawResourceId rawResourceId
     * @param saveTo        salvar em
     * @return success
     */
    public static boolean copyRawResource(int rawResourceId, File saveTo) {
        boolean success = false;
        if (saveTo.exists()) {
            saveTo.delete();
        } else {
            saveTo.getParentFile().mkdirs();
        }
        InputStream in = CoreConfig.context.getResources().openRawResource(rawResourceId);
        try {
            FileOutputStream out = new FileOutputStream(saveTo);
            byte[] buff = new byte[1024];
            int read = 0;
            try {
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            // This close covers the case where the FileOutputStream constructor failed before the
            // inner try was entered, which would otherwise leave the resource stream open.
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
        return success;
    }
}
