/*
 * Extends a Resources built on the archive's assets, metrics and configuration, and overrides the
 * common lookups so each one tries the archive Resources first. Only a NotFoundException sends a
 * lookup on to the host Resources. If the host lacks the id too, its exception reaches the caller.
 * Lookups not overridden here fall to the base class, which reads the archive's assets alone.
 */
package compat

import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.drawable.Drawable
import android.util.TypedValue

/**
 * Resources that answer each lookup from the archive and, when the archive lacks the id, from the
 * host.
 */
@Suppress("DEPRECATION")
class MixResources(
    private val archive: Resources,
    private val host: Resources,
) : Resources(archive.assets, archive.displayMetrics, archive.configuration) {

    /**
     * Inline with a receiver lambda, so the same call runs against each Resources object in turn;
     * any exception other than NotFoundException from the archive is not caught.
     */
    private inline fun <T> either(lookup: Resources.() -> T): T {
        return try {
            archive.lookup()
        } catch (e: NotFoundException) {
            host.lookup()
        }
    }

    override fun getText(id: Int): CharSequence = either { getText(id) }

    override fun getString(id: Int): String = either { getString(id) }

    override fun getString(id: Int, vararg formatArgs: Any?): String = either { getString(id, *formatArgs) }

    override fun getStringArray(id: Int): Array<String> = either { getStringArray(id) }

    override fun getColor(id: Int, theme: Theme?): Int = either { getColor(id, theme) }

    override fun getColorStateList(id: Int, theme: Theme?): ColorStateList = either { getColorStateList(id, theme) }

    override fun getDimension(id: Int): Float = either { getDimension(id) }

    override fun getDimensionPixelSize(id: Int): Int = either { getDimensionPixelSize(id) }

    override fun getDimensionPixelOffset(id: Int): Int = either { getDimensionPixelOffset(id) }

    override fun getDrawable(id: Int, theme: Theme?): Drawable = either { getDrawable(id, theme) }

    override fun getLayout(id: Int): XmlResourceParser = either { getLayout(id) }

    override fun getInteger(id: Int): Int = either { getInteger(id) }

    override fun getBoolean(id: Int): Boolean = either { getBoolean(id) }

    override fun getValue(id: Int, outValue: TypedValue, resolveRefs: Boolean) = either { getValue(id, outValue, resolveRefs) }

    override fun getIdentifier(name: String, defType: String?, defPackage: String?): Int {
        // getIdentifier reports a miss as 0 rather than throwing, so the fallback is decided by
        // value instead of going through either.
        val id = archive.getIdentifier(name, defType, defPackage)
        return if (id != 0) id else host.getIdentifier(name, defType, defPackage)
    }

    override fun getResourceName(resid: Int): String = either { getResourceName(resid) }

    override fun getResourceEntryName(resid: Int): String = either { getResourceEntryName(resid) }

    override fun getResourceTypeName(resid: Int): String = either { getResourceTypeName(resid) }

    override fun getResourcePackageName(resid: Int): String = either { getResourcePackageName(resid) }
}
