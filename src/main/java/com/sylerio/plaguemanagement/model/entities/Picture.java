/*
 * Maps an image the server knows by id and url to a database row, keeping its pixels in a local
 * file rather than in the row. All bitmap access goes through path: getBitmap decodes the file,
 * setBitmap writes a JPEG to it and deleteBitmapFile removes it, so path has to be set before any
 * of them can do anything. Width and height are stored as columns beside the id and url.
 */
package com.sylerio.plaguemanagement.model.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An image known to the server by id and url. Its bitmap is kept in the local file at path, which
 * is never exchanged as JSON.
 */
public class Picture extends Entity {

    public static final String SWOFI_ID = "swofi_id";

    /**
     * Stored in the swofi_id column, the server id that DataContext's look-ups match.
     */
    @TableField(name = SWOFI_ID, datatype = 3)
    public Long id;

    @TableField(name = "url", datatype = 7)
    public String url;

    @JsonIgnore
    @TableField(name = "path", datatype = 7)
    public String path;

    @TableField(name = "width", datatype = 2)
    public Integer width;

    @TableField(name = "height", datatype = 2)
    public Integer height;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    /**
     * The image decoded from the file at path, or null while there is no such file.
     */
    @JsonIgnore
    public Bitmap getBitmap() {
        // Decodes the whole file at full size on every call; nothing is cached.
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    /**
     * Writes the image to the file at path as a JPEG.
     */
    public void setBitmap(Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality 100 keeps the most detail; a failed write is printed and otherwise ignored.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void deleteBitmapFile() {
        // The result of delete is ignored, so a file that is already gone is not an error.
        if (path != null) new File(path).delete();
    }
}
