// Stand-in for edu.mit.media.funf.storage.DefaultArchive (funf sensing framework): a pipeline's folder of archived data files on external storage.
package edu.mit.media.funf.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DefaultArchive {
	private final File pipelineDir;
	private final File archiveDir;

	private DefaultArchive(File pipelineDir) {
		this.pipelineDir = pipelineDir;
		this.archiveDir = new File(pipelineDir, "archive");
		archiveDir.mkdirs();
	}

	/** The archive of <external storage>/<package>/<name>, whose archive/ folder it makes if missing. */
	public static DefaultArchive getArchive(Context context, String name) {
		return new DefaultArchive(new File(Environment.getExternalStorageDirectory(),
				context.getPackageName() + "/" + name));
	}

	/** Moves the file into archive/, its name prefixed with the current time. */
	public void add(File file) throws IOException {
		Files.move(file.toPath(), new File(archiveDir, System.currentTimeMillis() + "_" + file.getName()).toPath());
	}

	/** Deletes a file kept in this pipeline's folder; false for any other file, or when it cannot be deleted. */
	public boolean remove(File file) {
		return file.getAbsolutePath().startsWith(pipelineDir.getAbsolutePath() + File.separator) && file.delete();
	}
}
