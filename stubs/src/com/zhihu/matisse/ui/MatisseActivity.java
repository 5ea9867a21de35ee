// Stand-in for the Matisse library (not served): only the members this app calls.
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.SelectionSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A plain stand-in for the gallery: it shows nothing and at once hands back the newest image files
 * (of the chosen types, at most maxSelectable of them) found in the device's pictures folder
 * (Environment.DIRECTORY_PICTURES). With no such file it finishes with RESULT_CANCELED.
 */
public class MatisseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SelectionSpec spec = SelectionSpec.getInstance();
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ArrayList<Uri> picked = new ArrayList<>();
        for (File file : imageFiles(folder, spec)) {
            if (picked.size() >= spec.maxSelectable) {
                break;
            }
            // The result carries file: URIs, where Matisse hands back content: URIs of MediaStore
            // items.
            picked.add(Uri.fromFile(file));
        }
        if (picked.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, picked);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    private static List<File> imageFiles(File folder, SelectionSpec spec) {
        List<File> images = new ArrayList<>();
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return images;
        }
        for (File file : files) {
            if (file.isFile() && matchesType(file.getName(), spec)) {
                images.add(file);
            }
        }
        File[] sorted = images.toArray(new File[0]);
        Arrays.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        return Arrays.asList(sorted);
    }

    private static boolean matchesType(String fileName, SelectionSpec spec) {
        for (MimeType type : spec.mimeTypeSet) {
            if (type.matchesFileName(fileName)) {
                return true;
            }
        }
        return false;
    }
}
