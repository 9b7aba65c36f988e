/*
 * Reads an image file's pixel dimensions without decoding its pixels and returns them in an Info
 * holder. Exceptions are not thrown; their message goes into the error field instead.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * AndroidImageクラスです。
 */
public final class AndroidImage
{
    /**
     * 画像サイズ情報クラスです。
     */
    public static class Info
    {
        /** 画像パス */
        public String path = "";
        /** 幅 */
        public int width;
        /** 高さ */
        public int height;
        /** エラー */
        public String error = "";
    }

    /**
     * 画像サイズを取得します。
     *
     * @param path path
     * @return 画像サイズ情報
     */
    public static Info getSize( String path )
    {
        final Info info = new Info();
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        InputStream is = null;
        // With this flag set, decodeStream only fills outWidth and outHeight and allocates no
        // bitmap.
        opt.inJustDecodeBounds = true;
        try
        {
            is = new FileInputStream( path );
            BitmapFactory.decodeStream( is, null, opt );
            info.width = opt.outWidth;
            info.height = opt.outHeight;
        }
        catch( Exception e )
        {
            // If getMessage returns null, the string "null" is appended. Width and height then
            // stay 0.
            info.error += e.getMessage();
        }
        finally
        {
            try
            {
                // The stream is still null if opening the file threw, for example because the file
                // was missing.
                if ( is != null )
                {
                    is.close();
                }
            }
            catch( IOException ignored )
            {
                //
            }
        }
        return info;
    }
}
