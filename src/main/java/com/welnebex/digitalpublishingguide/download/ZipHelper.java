package com.welnebex.digitalpublishingguide.download;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <h5>Access Level</h5>
 * Public <br>
 *
 * <h5>Description</h5>
 * This class is helper for unzipping files <br>
 * Unzip method uses {@link SingleEmitter} to emit {@link List<String>} of unzipped files.<br>
 *
 *
 * <h5> Usage </h5>
 * To use this class create instance of it and call {@link #unzip(String, String)} <br>
 *
 * <h5> Example </h5>
 * <pre class="prettyprint lang-java">
 *      ZipHelper zipHelper = new zipHelper()
 *      zipHelper.unzip("Zip File path", "Unzip location");
 *  </pre>
 */
public class ZipHelper {

    /**
     * <h5>Description</h5>
     * Method that unzips files to the given location
     *
     * @param fromZip    {@link String} zip file path
     * @param toLocation {@link String} location to unzip to
     * @return {@link List< String >} of unziped files
     */
    public Single<List<String>> unzip(final String fromZip, final String toLocation) {

        // unzipEntries runs only on subscription. An IOException thrown inside create is delivered to
        // observer's onError.
        return Single.create(emitter -> emitter.onSuccess(unzipEntries(fromZip, toLocation)));
    }

    /**
     * <h5>Description</h5>
     * Method that decompresses and unzips files. <br>
     * This method deletes zip file once its done.
     *
     * @param fromZip    {@link String} zip file path
     * @param toLocation {@link String} location to unzip to
     * @return {@link List< String >} of unziped files
     * @throws IOException if the zip file cannot be read or a file cannot be written
     */
    private List<String> unzipEntries(String fromZip, String toLocation) throws IOException {

        // Entries are copied in chunks of at most this many bytes.
        int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        List<String> fileNames = new ArrayList<>();

        FileInputStream fileInputStream = new FileInputStream(fromZip);
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream, BUFFER_SIZE));

        // Folder the entries are written into; entries resolving outside of it are skipped
        String targetFolder = new File(toLocation + "x").getParentFile().getCanonicalPath() + File.separator;

        // toLocation must end with a separator. Entry paths are built by plain concatenation, and
        // the target folder is the parent of toLocation + "x".
        ZipEntry zipEntry;
        int size;
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            // Example: for toLocation "/data/pub/", the target folder is "/data/pub/". An entry
            // "../a.pdf" resolves to "/data/a.pdf", so it is skipped, and skipped entries are
            // neither written nor listed.
            if (!new File(toLocation + zipEntry.getName()).getCanonicalPath().startsWith(targetFolder)) {
                continue;
            }
            if (zipEntry.isDirectory()) {
                File directory = new File(toLocation + zipEntry.getName());
                if (!directory.exists()) {
                    // Folders are created only from directory entries. A file entry therefore
                    // needs its folder's entry earlier in the archive, otherwise opening the
                    // output throws and the whole unzip fails.
                    directory.mkdirs();
                }
            } else {
                FileOutputStream fileOutputStream = new FileOutputStream(toLocation + zipEntry.getName());
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

                // read returns -1 at the end of the current entry, not at the end of the archive.
                while ((size = zipInputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    bufferedOutputStream.write(buffer, 0, size);
                }
                // Only file entries are listed, as full paths in archive order.
                fileNames.add(toLocation + zipEntry.getName());
                zipInputStream.closeEntry();
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                fileOutputStream.close();
            }
        }

        zipInputStream.close();
        File fileToDelete = new File(fromZip);
        // The zip is deleted only after every entry has been read. If an exception occurs it stays
        // on disk, and the result of delete is ignored.
        fileToDelete.delete();

        return fileNames;
    }

    /**
     * <h5>Description</h5>
     * Method that deletes a file
     *
     * @param zipFile {@link String} file to delete
     * @return {@link Single}<{@link Boolean}> result of the second delete call
     */
    public Single<Boolean> delete(String zipFile) {
        return Single.create(emitter -> {
            File fileToDelete = new File(zipFile);
            fileToDelete.delete();
            emitter.onSuccess(new File(zipFile).delete());
        });
    }
}
