/*
 * Lets Moshi read and write Uri values as plain JSON strings through the annotated methods.
 */
package cz.zaltarex.lepsitv.helpers

import android.net.Uri
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class UriAdapter {

    @FromJson
    fun fromJson(string: String?): Uri {
        return Uri.parse(string)
    }

    @ToJson
    fun toJson(uri: Uri): String {
        return uri.toString()
    }
}
