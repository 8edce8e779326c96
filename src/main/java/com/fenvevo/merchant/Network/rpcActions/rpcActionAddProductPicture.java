/*
 * Builds the "addProductPicture" request for the "upload" API. The bitmap is JPEG-encoded at
 * quality 75 and Base64-encoded, then sent with the product id and a fixed "image/jpeg" mime type.
 */
package com.fenvevo.merchant.Network.rpcActions;

import android.graphics.Bitmap;
import android.util.Base64;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventAddProductPicture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class rpcActionAddProductPicture extends rpcAction {
    private static final String COMMAND = "addProductPicture";

    public rpcActionAddProductPicture(int productId, Bitmap bitmap) {
        super(COMMAND, "upload");
        byte[] byteArrayImage;

        String encodedImage = "";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Quality is on the 0–100 scale, and the whole compressed image is held in memory
            // before it is encoded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            baos.close();
            byteArrayImage = baos.toByteArray();
            // Base64.DEFAULT wraps its output lines, so the string sent contains newlines.
            encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);

        } catch (IOException e) {
            // an empty image is sent if encoding fails
        }

        addKV("product_id", productId);

        addKV("file_data", encodedImage);
        addKV("mime_type", "image/jpeg");
    }

    @Override
    public Class getEventClass() {
        return rpcEventAddProductPicture.class;
    }
}
