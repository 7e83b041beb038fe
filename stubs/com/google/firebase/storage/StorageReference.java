// Stand-in for Firebase Storage's StorageReference (com.google.firebase.storage), which is not
// served: a path in the bucket folder. Uploads copy the file in and downloads copy it out, both
// off the main thread; a missing file fails the task.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StorageReference {
    private static final Executor IO = Executors.newSingleThreadExecutor();
    private final File bucket;
    private final String path;

    StorageReference(File bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceFirst("^/+", "");
        return new StorageReference(bucket, path.isEmpty() ? child : path + "/" + child);
    }

    private File file() {
        return new File(bucket, path);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(Tasks.call(IO, () -> {
            File target = file();
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
            Files.copy(new File(uri.getPath()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask.TaskSnapshot();
        }));
    }

    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(Tasks.call(IO, () -> {
            Files.copy(file().toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask.TaskSnapshot();
        }));
    }

    /** Here the object's URL is its file on this machine. */
    public Task<Uri> getDownloadUrl() {
        return file().isFile() ? Tasks.forResult(Uri.fromFile(file()))
                : Tasks.forException(new IOException("Object does not exist: " + path));
    }
}
