// Stand-in for androidx.exifinterface's ExifInterface, which no registry reached here serves: the framework's own class does the work.
package androidx.exifinterface.media;

import java.io.IOException;

public class ExifInterface extends android.media.ExifInterface {
    /**
     * Unlike androidx, this stub has only the path constructor.
     */
    public ExifInterface(String filename) throws IOException {
        super(filename);
    }
}
