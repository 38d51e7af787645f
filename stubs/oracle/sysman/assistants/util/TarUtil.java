// Replacement for outside code: the gzip'd tar archive helper.
package oracle.sysman.assistants.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

public class TarUtil
{
  public TarUtil()
  {
  }

  // Writes the files into a gzip'd tar, each under its base name.
  public void createTarGz(String[] paths, String tarFile) throws IOException
  {
    File tar = new File(tarFile);
    if (tar.getParentFile() != null)
    {
      tar.getParentFile().mkdirs();
    }
    try (TarArchiveOutputStream out = new TarArchiveOutputStream(
        new GzipCompressorOutputStream(new BufferedOutputStream(new FileOutputStream(tar)))))
    {
      out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
      for (String path : paths)
      {
        File file = new File(path);
        out.putArchiveEntry(new TarArchiveEntry(file, file.getName()));
        Files.copy(file.toPath(), out);
        out.closeArchiveEntry();
      }
    }
  }

  // Extracts every file of a gzip'd tar into destFolder by base name; returns their paths.
  public List<String> extractTarGz(String tarFile, String destFolder) throws IOException
  {
    List<String> extracted = new ArrayList<String>();
    new File(destFolder).mkdirs();
    try (TarArchiveInputStream in = new TarArchiveInputStream(
        new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(tarFile)))))
    {
      TarArchiveEntry entry;
      while ((entry = in.getNextEntry()) != null)
      {
        if (entry.isDirectory())
        {
          continue;
        }
        File file = new File(destFolder, new File(entry.getName()).getName());
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        extracted.add(file.getPath());
      }
    }
    return extracted;
  }
}
