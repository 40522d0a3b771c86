/*
 * Reads a local file named by a Uri's path and returns it as FetchedData, with a content type
 * guessed from the file extension through a static table. process opens a FileInputStream on
 * uri.getPath() and then derives the MIME type from that same path with mimeTypeForFilename, which
 * takes the text after the last dot and looks it up in MIME_TYPES. The table is filled once in the
 * static initializer and is only read after that. AssetFetcher reuses the static lookup for asset
 * Uris. A file that cannot be opened surfaces as FetcherStageException, while an unknown extension
 * only yields a null content type.
 */
package com.selvara.rest2.resourceprocessor.fetcher.worker;

import android.net.Uri;

import com.selvara.rest2.resourceprocessor.fetcher.FetchedData;
import com.selvara.rest2.resourceprocessor.fetcher.FetcherStageException;
import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;
import com.selvara.rest2.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Uses the <b>file://</b> scheme for data fetching (note the double slash) <br>
 * <b>Note:</b> the Map object is set to null here. Unless the contentType need to be sent along the InputStream,
 * this implementation provides no special metadata.
 */
public class FileFetcher extends BasicStageWorker {

    /**
     * Keys are extensions without the leading dot, all lowercase. The lookup is an exact HashMap
     * get, so "photo.JPG" finds nothing and gets a null content type, while "photo.jpg" gives
     * image/jpeg.
     */
    private static final Map<String,String> MIME_TYPES= new HashMap<String,String>();

    static {
        // Each put adds one extension, and several extensions may share one type. A repeated key
        // would silently replace the earlier entry, because HashMap.put overwrites.
        MIME_TYPES.put("obj", "application/octet-stream");
        MIME_TYPES.put("ra", "audio/x-pn-realaudio");
        MIME_TYPES.put("wsdl", "application/xml");
        MIME_TYPES.put("dll", "application/octet-stream");
        MIME_TYPES.put("ras", "image/x-cmu-raster");
        MIME_TYPES.put("ram", "application/x-pn-realaudio");
        MIME_TYPES.put("bcpio", "application/x-bcpio");
        MIME_TYPES.put("sh", "application/x-sh");
        MIME_TYPES.put("m1v", "video/mpeg");
        MIME_TYPES.put("xwd", "image/x-xwindowdump");
        MIME_TYPES.put("doc", "application/msword");
        MIME_TYPES.put("bmp", "image/x-ms-bmp");
        MIME_TYPES.put("shar", "application/x-shar");
        MIME_TYPES.put("js", "application/x-javascript");
        MIME_TYPES.put("src", "application/x-wais-source");
        MIME_TYPES.put("dvi", "application/x-dvi");
        MIME_TYPES.put("aif", "audio/x-aiff");
        MIME_TYPES.put("ksh", "text/plain");
        MIME_TYPES.put("dot", "application/msword");
        MIME_TYPES.put("mht", "message/rfc822");
        MIME_TYPES.put("p12", "application/x-pkcs12");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("csh", "application/x-csh");
        MIME_TYPES.put("pwz", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("pdf", "application/pdf");
        MIME_TYPES.put("cdf", "application/x-netcdf");
        MIME_TYPES.put("pl", "text/plain");
        MIME_TYPES.put("ai", "application/postscript");
        MIME_TYPES.put("jpe", "image/jpeg");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("py", "text/x-python");
        MIME_TYPES.put("xml", "text/xml");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("ps", "application/postscript");
        MIME_TYPES.put("gtar", "application/x-gtar");
        MIME_TYPES.put("xpm", "image/x-xpixmap");

        MIME_TYPES.put("hdf", "application/x-hdf");
        MIME_TYPES.put("nws", "message/rfc822");
        MIME_TYPES.put("tsv", "text/tab-separated-values");
        MIME_TYPES.put("xpdl", "application/xml");
        MIME_TYPES.put("p7c", "application/pkcs7-mime");
        MIME_TYPES.put("eps", "application/postscript");
        MIME_TYPES.put("ief", "image/ief");
        MIME_TYPES.put("so", "application/octet-stream");
        MIME_TYPES.put("xlb", "application/vnd.ms-excel");
        MIME_TYPES.put("pbm", "image/x-portable-bitmap");
        MIME_TYPES.put("texinfo", "application/x-texinfo");
        MIME_TYPES.put("xls", "application/vnd.ms-excel");
        MIME_TYPES.put("tex", "application/x-tex");
        MIME_TYPES.put("rtx", "text/richtext");
        MIME_TYPES.put("html", "text/html");

        MIME_TYPES.put("aiff", "audio/x-aiff");
        MIME_TYPES.put("aifc", "audio/x-aiff");
        MIME_TYPES.put("exe", "application/octet-stream");
        MIME_TYPES.put("sgm", "text/x-sgml");
        MIME_TYPES.put("tif", "image/tiff");
        MIME_TYPES.put("mpeg", "video/mpeg");

        MIME_TYPES.put("ustar", "application/x-ustar");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("pps", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("sgml", "text/x-sgml");
        MIME_TYPES.put("ppm", "image/x-portable-pixmap");
        MIME_TYPES.put("latex", "application/x-latex");
        MIME_TYPES.put("bat", "text/plain");
        MIME_TYPES.put("mov", "video/quicktime");
        MIME_TYPES.put("ppa", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("tr", "application/x-troff");
        MIME_TYPES.put("rdf", "application/xml");
        MIME_TYPES.put("xsl", "application/xml");

        MIME_TYPES.put("eml", "message/rfc822");
        MIME_TYPES.put("nc", "application/x-netcdf");
        MIME_TYPES.put("sv4cpio", "application/x-sv4cpio");
        MIME_TYPES.put("bin", "application/octet-stream");
        // One-letter extensions are matched exactly: "main.c" gives text/plain, but "main.cc" has
        // no entry and yields null.
        MIME_TYPES.put("h", "text/plain");
        MIME_TYPES.put("tcl", "application/x-tcl");
        MIME_TYPES.put("wiz", "application/msword");
        MIME_TYPES.put("o", "application/octet-stream");
        MIME_TYPES.put("a", "application/octet-stream");
        MIME_TYPES.put("c", "text/plain");

        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("vcf", "text/x-vcard");
        MIME_TYPES.put("xbm", "image/x-xbitmap");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("au", "audio/basic");
        MIME_TYPES.put("t", "application/x-troff");
        MIME_TYPES.put("tiff", "image/tiff");
        MIME_TYPES.put("texi", "application/x-texinfo");
        MIME_TYPES.put("oda", "application/oda");
        MIME_TYPES.put("ms", "application/x-troff-ms");
        MIME_TYPES.put("rgb", "image/x-rgb");

        MIME_TYPES.put("me", "application/x-troff-me");
        MIME_TYPES.put("sv4crc", "application/x-sv4crc");

        MIME_TYPES.put("qt", "video/quicktime");
        MIME_TYPES.put("mpa", "video/mpeg");
        MIME_TYPES.put("mpg", "video/mpeg");
        MIME_TYPES.put("mpe", "video/mpeg");
        MIME_TYPES.put("avi", "video/x-msvideo");

        MIME_TYPES.put("pgm", "image/x-portable-graymap");
        MIME_TYPES.put("pot", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("mif", "application/x-mif");
        MIME_TYPES.put("roff", "application/x-troff");

        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("man", "application/x-troff-man");
        MIME_TYPES.put("etx", "text/x-setext");

        MIME_TYPES.put("zip", "application/zip");
        MIME_TYPES.put("movie", "video/x-sgi-movie");
        MIME_TYPES.put("pyc", "application/x-python-code");

        MIME_TYPES.put("png", "image/png");

        MIME_TYPES.put("pfx", "application/x-pkcs12");
        MIME_TYPES.put("mhtml", "message/rfc822");

        MIME_TYPES.put("tar", "application/x-tar");
        MIME_TYPES.put("pnm", "image/x-portable-anymap");
        MIME_TYPES.put("pyo", "application/x-python-code");
        MIME_TYPES.put("snd", "audio/basic");
        MIME_TYPES.put("cpio", "application/x-cpio");
        MIME_TYPES.put("swf", "application/x-shockwave-flash");

        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("mp2", "audio/mpeg");
        MIME_TYPES.put("mp4", "video/mp4");

        MIME_TYPES.put("rss", "application/atom+xml");
    };

    @Override
    public Object process(Object input, Map<String, Object> options) throws PipelineException {
        // The cast assumes a Uri. BasicFetcherStage rejects other inputs before it dispatches
        // here, but a direct call with any other object throws ClassCastException.
        Uri uri = (Uri)input;
        try {
            FileInputStream fis = new FileInputStream(uri.getPath());
            // The stream is opened before FetchedData is built and passed on unread; this method
            // never closes it.
            return new FetchedData(
                    fis,
                    null, // no metadata needed yet, see class info
                    FileFetcher.mimeTypeForFilename(uri.getPath()),
                    uri);
        } catch (FileNotFoundException fnfe) {
            // FileInputStream also throws FileNotFoundException for a directory or a file it
            // cannot open. The cause is kept, so its message still names the path.
            throw new FetcherStageException(fnfe);
        }
    }

    /**
     * Returns a mime type for the given file name.
     *
     * @param filename
     *            the name of the file to analyze
     * @return the mime type of the file extension, null if it is unknown.
     *         A name without any dot is treated as "txt", i.e. "text/plain"
     */
    public static final String mimeTypeForFilename(String filename) {
        // A null filename throws NullPointerException at lastIndexOf. AssetFetcher passes the
        // whole Uri string, so any query text becomes part of the extension: "x.json?v=1" gives
        // "json?v=1" and then null.
        int i = 0;
        // The default applies only when the name has no dot at all: "README" becomes "txt" and so
        // text/plain.
        String fileType = "txt";

        // The last dot in the whole string wins. "a.tar.gz" gives "gz", which has no entry, so the
        // result is null. A dot in a folder name also counts: "/data/v1.2/readme" gives "2/readme"
        // and then null. A trailing dot gives an empty extension, which also returns null.
        i = filename.lastIndexOf('.');
        if (i >= 0)
            fileType = filename.substring(i + 1);

        return mimeTypeForExtension(fileType);
    }

    /**
     * @param fileType
     *            a file extension (the dot must be omitted, so the parameter is
     *            'txt' and not '.txt')
     * @return a mime type, null if it can't find any suitable match
     */
    public static final String mimeTypeForExtension(String fileType) {
        // Case-sensitive exact lookup. It returns null for any extension missing from the table,
        // including a null argument, because no null key is ever stored.
        return MIME_TYPES.get(fileType);
    }

}
