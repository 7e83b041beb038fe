/*
 * Connects Firebase Cloud Storage to Lua code running under Cocos2d-x. init_bucket must be called
 * first, because it sets the static storage instance, root reference and default Lua callback that
 * the other methods read. Uploads store a local file under folder plus a file name in the bucket,
 * and downloads copy a storage URL to a local path. Each completion builds a JSON result with
 * ToLuaRes, where code is "0" for success and "1" for failure, and queues the Lua call on the GL
 * thread. Image uploads report to the callback saved by init_bucket, while voice uploads and
 * downloads report to the callback passed in.
 */
package com.talvimex.app;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.ToLuaRes;

public class upload_file
{
    static private String TAG = "UPLOAD TOOL";
    /**
     * storage and base_storage_ref stay null until init_bucket runs, so any upload or download
     * before that fails on them.
     */
    static private FirebaseStorage storage;
    static private StorageReference base_storage_ref;
    /**
     * Lua function handle used for image upload results; 0 until init_bucket sets it.
     */
    static private int lua_callback = 0;

    /**
     * The Lua call is queued onto the Cocos2d-x GL thread instead of running on the thread that
     * delivers Firebase listener callbacks.
     */
    public static void call_lua_func(final String params)//与lua交互部分
    {
        Log.e(TAG, "call_lua_func: lua_callback = " + lua_callback);
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                // lua_callback is read when the runnable runs, not when it is queued, so an
                // init_bucket call in between changes which function receives the result.
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(lua_callback,params);
            }
        });
    }

    /**
     * Downloads the object at file_to_download, a URL that getReferenceFromUrl must accept, into
     * the file at path. The result JSON carries only code, so the callback must already know which
     * file it asked for.
     */
    public static void download_target_file(String file_to_download, String path, final int callback)
    {
        Log.e(TAG, "download_target_file: " + file_to_download );
        // storage is set only by init_bucket, so it must have been called before a download.
        StorageReference storage_reference = storage.getReferenceFromUrl(file_to_download);
        File local_tmp_file = new File(path);
        Log.e(TAG, "begin download: " + local_tmp_file.getAbsolutePath() );
        storage_reference.getFile(local_tmp_file)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>()
                {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot)
                    {
                        final ToLuaRes res = new ToLuaRes();
                        res.setKeyValue("code", "0");
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, res.getJson());
                            }
                        });
                        // This log runs after the Lua call is queued but possibly before it
                        // executes.
                        Log.e(TAG, "onSuccess: download  " + path );
                    }
                }).addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        final ToLuaRes res = new ToLuaRes();
                        res.setKeyValue("code", "1");
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, res.getJson());
                            }
                        });
                        Log.e(TAG, "onFailure: download " + path);
                    }

                });

    }

    /**
     * Calling this again replaces the bucket, the root reference and the shared image callback for
     * all later calls.
     */
    public static void init_bucket(String bucketurl, final int callback)//初始化bucket
    {
        storage = FirebaseStorage.getInstance(bucketurl);
        base_storage_ref = storage.getReference();
        lua_callback = callback;
    }

    /**
     * Uploads an image and reports the result through the shared callback from init_bucket. kind
     * and params are echoed back unchanged as usefor and params, so the Lua side can match each
     * response to its request.
     */
    public static void upload_img(String folder, final String local_path, final String kind, final String params)//上传图片
    {
        Log.e(TAG, "upload_img: " + local_path);
        File local_img_file = new File(local_path);
        Uri file = Uri.fromFile(local_img_file);

        // folder is joined directly to the file name with no separator, so it should end in "/".
        // For example, folder "img/" and local_path "/data/x/a.png" give "img/a.png". An upload
        // with the same name writes to the same object.
        final String entire_path = folder + file.getLastPathSegment();
        final StorageReference img_ref = base_storage_ref.child(entire_path);
        UploadTask uploadTask = img_ref.putFile(file);

        uploadTask.addOnFailureListener(new OnFailureListener()
        {
            public void onFailure(@NonNull Exception exception)
            {
                // Handle unsuccessful uploads
                Log.e(TAG, "onFailure: upload failed" );

                ToLuaRes res = new ToLuaRes();
                res.setKeyValue("code","1");
                res.setKeyValue("kind","img");
                res.setKeyValue("usefor",kind);
                res.setKeyValue("params",params);
                // Failure results still carry usefor and params, so the Lua side can tell which
                // request failed.
                call_lua_func(res.getJson());
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>()
        {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot)
            {
                // Handle successful uploads on complete
                Log.e(TAG, "onSuccess: upload success " + img_ref.getDownloadUrl() );

                ToLuaRes res = new ToLuaRes();
                res.setKeyValue("code","0");
                // url holds the storage path inside the bucket, not a download URL.
                res.setKeyValue("url",entire_path);
                res.setKeyValue("kind","img");
                res.setKeyValue("path",local_path);
                res.setKeyValue("usefor", kind );
                res.setKeyValue("params",params);
                call_lua_func(res.getJson());
            }
        });
    }

    /**
     * Uploads a voice file and reports to the callback passed in rather than the shared one. The
     * stored name is prefixed with uid and time: uid "42", time "93", folder "voice/" and
     * local_path "/sd/rec.amr" give "voice/42_93_rec.amr".
     */
    public static void upload_voice(String folder, final String local_path, String time, String uid, final int callback)//上传语音
    {
        Log.e(TAG, "upload_voice: " + local_path);
        File local_voice_file = new File(local_path);
        Uri file = Uri.fromFile(local_voice_file);

        String file_name = uid + "_" + time + "_" +  file.getLastPathSegment();
        final String entire_path = folder + file_name;
        final StorageReference voice_ref = base_storage_ref.child(entire_path);
        UploadTask uploadTask = voice_ref.putFile(file);

        uploadTask.addOnFailureListener(new OnFailureListener()
        {
            public void onFailure(@NonNull Exception exception)
            {
                // Handle unsuccessful uploads
                Log.e(TAG, "onFailure: upload failed" );
                ToLuaRes res = new ToLuaRes();
                res.setKeyValue("code", "1");
                res.setKeyValue("kind", "voice");
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // callback is captured from this call, so overlapping voice uploads each
                        // reach their own Lua function.
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, res.getJson());
                    }
                });
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>()
        {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot)
            {
                // Handle successful uploads on complete
                Log.e(TAG, "onSuccess: upload success " + voice_ref.getDownloadUrl() );
                ToLuaRes res = new ToLuaRes();
                res.setKeyValue("code", "0");
                // The success result returns both the bucket path and the local path, so the
                // caller can pair them.
                res.setKeyValue("url", entire_path);
                res.setKeyValue("kind", "voice");
                res.setKeyValue("path", local_path);
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback,res.getJson());
                    }
                });
            }
        });
    }


}
