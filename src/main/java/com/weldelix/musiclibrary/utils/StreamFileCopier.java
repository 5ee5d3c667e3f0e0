package com.weldelix.musiclibrary.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class StreamFileCopier {

  /**
   * Appends the stream after the file's current end. size is the number of bytes mapped there, and
   * the mapping grows the file by that amount.
   */
  public static void copyStreamToFile(InputStream inputStream, File outputFile, long size) {
    RandomAccessFile outputStream = null;
    FileChannel fileChannel = null;
    MappedByteBuffer mappedByteBuffer = null;

    byte[] buffer = new byte[2048];
    int bytesRead;

    try {
      // Mode rwd writes file content through to the device on every write.
      outputStream = new RandomAccessFile(outputFile.getAbsolutePath(), "rwd");
      fileChannel = outputStream.getChannel();
      // Seek before mapping: the map grows the file, and both writes belong at the old end.
      outputStream.seek(outputFile.length());
      mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, outputFile.length(), size);

      while ((bytesRead = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, bytesRead);

        // If the stream yields more than size bytes, put throws. The generic catch below prints
        // that error and passes it on to the caller.
        mappedByteBuffer.put(buffer, 0, bytesRead);
      }
    }
    catch (IOException e) {
      if (inputStream != null)
        try {
          inputStream.close();
        }
        catch (IOException closeError) {
          closeError.printStackTrace();
        }
      if (fileChannel != null) {
        try {
          fileChannel.close();
        }
        catch (IOException closeError) {
          closeError.printStackTrace();
        }
      }

      if (outputStream != null)
        try {
          outputStream.close();
        }
        catch (IOException closeError) {
          closeError.printStackTrace();
        }
      throw new RuntimeException(e);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    finally {
      if (outputStream != null)
        try {
          outputStream.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
    }
  }
}
