// Stand-in for Firebase Dynamic Links: a short link under the domain prefix, named by a hash of the long link.
package com.google.firebase.dynamiclinks

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import java.math.BigInteger
import java.security.MessageDigest

object FirebaseDynamicLinks {
    fun getInstance() = this

    fun createDynamicLink() = DynamicLink.Builder()
}

class ShortDynamicLink(val shortLink: Uri, val previewLink: Uri)

class DynamicLink {
    class AndroidParameters(val minimumVersion: Int) {
        class Builder {
            private var minimumVersion = 0

            fun setMinimumVersion(version: Int) = apply { minimumVersion = version }

            fun build() = AndroidParameters(minimumVersion)
        }
    }

    class IosParameters(val bundleId: String) {
        class Builder(private val bundleId: String) {
            fun build() = IosParameters(bundleId)
        }
    }

    class Builder {
        private var link: Uri? = null
        private var prefix: String? = null
        private var android: AndroidParameters? = null
        private var ios: IosParameters? = null

        fun setLink(uri: Uri) = apply { link = uri }

        fun setDomainUriPrefix(value: String) = apply { prefix = value }

        fun setAndroidParameters(value: AndroidParameters) = apply { android = value }

        fun setIosParameters(value: IosParameters) = apply { ios = value }

        /** Completes on the main thread; suffix 2 (SHORT) gives 4 characters, else 17; fails without a link or prefix. */
        fun buildShortDynamicLink(suffix: Int): Task<ShortDynamicLink> {
            val task = Task<ShortDynamicLink>()
            Handler(Looper.getMainLooper()).post {
                val link = link
                val prefix = prefix
                if (link == null || prefix == null) return@post task.setException(IllegalArgumentException("Link and domain prefix required"))
                val long = Uri.parse(prefix).buildUpon().appendQueryParameter("link", link.toString())
                    .appendQueryParameter("amv", android?.minimumVersion?.toString()).appendQueryParameter("ibi", ios?.bundleId).build()
                // Computed locally from the long link, unlike Firebase, which asks its service;
                // equal input always gives the same link.
                val hash = BigInteger(1, MessageDigest.getInstance("SHA-256").digest(long.toString().toByteArray())).toString(36)
                val short = Uri.parse(prefix + "/" + hash.take(if (suffix == 2) 4 else 17))
                task.setResult(ShortDynamicLink(short, short.buildUpon().appendQueryParameter("d", "1").build()))
            }
            return task
        }
    }
}
