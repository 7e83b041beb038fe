// Stand-in for Firebase Storage (com.google.firebase.storage), which is not served: the bucket
// named by a gs:// URL is a folder on this machine, under the folder that the system property
// firebase.storage.root names (java.io.tmpdir/firebase-storage by default).
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class FirebaseStorage {
    private final File bucket;

    private FirebaseStorage(String bucketName) {
        String root = System.getProperty("firebase.storage.root",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath());
        bucket = new File(root, bucketName);
    }

    public static FirebaseStorage getInstance(String url) {
        return new FirebaseStorage(Uri.parse(url).getAuthority());
    }

    public StorageReference getReference() {
        return new StorageReference(bucket, "");
    }

    /** A gs://bucket/path URL of this bucket. */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!"gs".equals(uri.getScheme()) || !bucket.getName().equals(uri.getAuthority())) {
            throw new IllegalArgumentException("The storage Uri does not match this bucket: " + url);
        }
        return new StorageReference(bucket, uri.getPath().replaceFirst("^/", ""));
    }
}
