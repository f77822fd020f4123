/*
 * Static helpers for font files. They copy a raw resource or any input stream into a file, reserve
 * a uniquely named empty file in the app's cache directory, and memory-map a font reached through
 * a content URI. Failures are reported as false or null rather than as checked exceptions.
 */
package app.font;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class TypefaceCompatUtil
{
    public static boolean copyResourceToFile(File dst, Resources resources, int resourceId)
    {
        InputStream in = null;
        try
        {
            in = resources.openRawResource(resourceId);
            // Only the resource stream opened here is closed. An IOException while closing it is
            // ignored, so the result is that of the copy.
            return copyStreamToFile(dst, in);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    public static boolean copyStreamToFile(File dst, InputStream in)
    {
        // Disk writes are permitted on this thread for the copy, and the previous StrictMode
        // policy is restored in finally whatever the outcome.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream out = null;
        try
        {
            // Opened without append, so any existing content of dst is replaced. The input stream
            // stays open for the caller to close.
            out = new FileOutputStream(dst, false);
            byte[] buffer = new byte[1024];
            int readLen = 0;
            while ((readLen = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, readLen);
            }
            return true;
        }
        catch (IOException e)
        {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                }
            }
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public static File createTempFontFile(final Context context)
    {
        final File dir = context.getCacheDir();
        if (dir == null)
        {
            return null;
        }
        // Names take the form .font<pid>-<tid>-<i>. createNewFile succeeds only for a name not yet
        // taken, so indices 0 to 99 are tried before giving up with null.
        final String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";
        for (int i = 0; i < 100; ++i)
        {
            final File file = new File(dir, prefix + i);
            try
            {
                if (file.createNewFile())
                {
                    return file;
                }
            }
            catch (IOException e)
            {
            }
        }
        return null;
    }

    public static ByteBuffer mapFontFile(Context context, CancellationSignal cancellationSignal, Uri uri)
    {
        ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r", cancellationSignal))
        {
            if (pfd == null)
            {
                return null;
            }
            try (FileInputStream input = new FileInputStream(pfd.getFileDescriptor()))
            {
                FileChannel channel = input.getChannel();
                long size = channel.size();
                // Maps the whole file read-only. The mapping stays valid after try-with-resources
                // closes the channel and the descriptor.
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            }
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
