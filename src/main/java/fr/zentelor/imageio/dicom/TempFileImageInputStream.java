/*
 * A file image input stream that deletes its file when it is finalized. This lets a temporary
 * data-set file be removed once no stream refers to it.
 */
package fr.zentelor.imageio.dicom;

import java.io.File;
import java.io.IOException;

import javax.imageio.stream.FileImageInputStream;

//----------------------------------------------------------------------------------------------------------------------

final class TempFileImageInputStream extends FileImageInputStream {
    protected final void finalize() throws Throwable {
	super.finalize();
	f.delete();
    }

    TempFileImageInputStream(File f) throws IOException {
	super(f);
	this.f = f;
    }

    private File f;
}

//----------------------------------------------------------------------------------------------------------------------
