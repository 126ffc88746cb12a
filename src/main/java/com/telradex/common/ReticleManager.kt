/*
 * Keeps a local reticle library in step with a remote service. A background check compares the
 * remote file version with the stored one. A background download fetches the reticle list and a
 * zip of images, unpacks the images into filesDir/Reticles, and saves the converted list as JSON
 * in preferences with its version. Both report back only through broadcast intents. Readers go
 * through localReticles, which fills a shared cache from preferences once; save keeps that cache
 * current, and the brand, scope and per-scope listings are all built from the tag-filtered cached
 * list.
 */
package com.telradex.common

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telradex.common.Reticle.ABReticle
import com.telradex.common.Reticle.RLReticleDataComparator
import com.telradex.common.Reticle.ReticleAPIResponse
import com.telradex.common.io.UnzipUtil
import com.telradex.common.model.RLReticleData
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReticleManager(context: Context) : ManagerBase(context)  {
	var context: Context

	companion object {
		const val ACTION_RETICLEUPDATEAVAILABLE = "ACTION_RETICLEUPDATEAVAILABLE"
		const val ACTION_RETICLESUPDATED = "ACTION_RETICLESUPDATED"
		const val ACTION_RETICLESUPDATEFAILED = "ACTION_RETICLESUPDATEFAILED"

		const val PREFS = "RETICLELIBRARY"
		const val PREFS_VERSION = "RETICLELIBRARY_VERSION"

		/**
		 * Read again on every access, so the system property can change it at runtime; paths are
		 * appended with no separator, so the value must end with a slash.
		 */
		private val WEB_URL get() = System.getProperty("common.reticles.url", "https://updates.example/")

		@JvmField
		var instance: ReticleManager? = null

		private var localData: List<ABReticle>? = null

		/**
		 * Comma-separated tags that every reticle must carry; empty turns tag filtering off for
		 * localReticles() and every listing built on it.
		 */
		@JvmField
		var filterTags: String = ""
	}

	init {
		this.context = context
		// Only the first manager constructed becomes the shared instance; later ones leave it
		// unchanged.
		if(instance == null) instance = this
	}
	suspend fun getHasUpdate(): String?= withContext(Dispatchers.IO) {
		val  url = "${WEB_URL}api/reticlerelease/hasUpdate"
		return@withContext getResponse(ctx, url, false)
	}
	suspend fun getUpdate(): String?= withContext(Dispatchers.IO) {
		val  url = "${WEB_URL}api/reticlerelease"
		return@withContext getResponse(ctx, url, false)
	}
	/**
	 * Broadcasts only when the remote FileVersion is higher than the stored one, for example
	 * stored 0 and remote 3; a null response, an up-to-date library or a parse error send nothing.
	 */
	fun checkForUpdate() {
		CoroutineScope(Dispatchers.IO).launch {
			val  json = getHasUpdate()
			if(json != null) {
				try {
					val  gson = Gson()
					val  itemType = object: TypeToken<ReticleAPIResponse>() {}.type
					val  out = gson.fromJson<ReticleAPIResponse>(json, itemType)
					val localVersion = getLocalVersion()
					if(localVersion < out.FileVersion) {
						val  intent = Intent()
						intent.action = ACTION_RETICLEUPDATEAVAILABLE
						context.sendBroadcast(intent)
					}
				}
				catch(ex: Exception) {
					val  error = ex.localizedMessage
				}
			}
		}
	}
	/**
	 * Returns null when reticle_<id>.png is absent, for example reticle_12.png for id 12; the
	 * Reticles directory is created as a side effect.
	 */
	fun getReticleImage(id: Int): Bitmap?  {
		val  path = context.filesDir
		val  imageDir = File(path, "Reticles")
		if(!imageDir.exists()) {
			imageDir.mkdir()
		}

		val filename = String.format("reticle_%d.png", id)
		val  imagePath = File(imageDir, filename)
		if(imagePath.exists()) {
			val  image = BitmapFactory.decodeFile(imagePath.path)
			return image
		}

		return null
	}
	/**
	 * Same lookup as getReticleImage but for the reticle_select_<id>.png preview files.
	 */
	fun getPreviewImage(id: Int): Bitmap?  {
		val  path = context.filesDir
		val  imageDir = File(path, "Reticles")
		if(!imageDir.exists()) {
			imageDir.mkdir()
		}

		val filename = String.format("reticle_select_%d.png", id)
		val  imagePath = File(imageDir, filename)
		if(imagePath.exists()) {
			val  image = BitmapFactory.decodeFile(imagePath.path)
			return image
		}

		return null
	}
	/**
	 * A successful run broadcasts ACTION_RETICLESUPDATED after saving; a null response, an empty
	 * reticle list, a failed download or an exception during parsing or conversion broadcasts
	 * ACTION_RETICLESUPDATEFAILED.
	 */
	fun downloadUpdate() {
		CoroutineScope(Dispatchers.IO).launch {
			val  json = getUpdate()
			if(json != null) {
				try {
					val  gson = Gson()
					val  itemType = object: TypeToken<ReticleAPIResponse>() {}.type
					val  response = gson.fromJson<ReticleAPIResponse>(json, itemType)
					if(response.reticles != null && response.reticles!!.size > 0) {
						val  path = context.filesDir
						val  imageDir = File(path, "Reticles")
						if(!imageDir.exists()) {
							imageDir.mkdir()
						}

						// The zip is written into the same directory it is extracted into,
						// replacing any earlier download.
						val  zipPath = File(imageDir, "reticles.zip")
						val  url = WEB_URL + response.ZIP
						val  success = downloadFile(url, zipPath)
						if(success) {
							val  unzip = UnzipUtil(zipPath.path, imageDir.path)
							// The images are extracted before the list is converted, so a
							// conversion error later leaves the new images beside the old saved
							// list.
							unzip.unzip()
							val  out = ArrayList<ABReticle>()
							for(obj in response.reticles!!) {
								val  ret = ABReticle()
								ret.id = obj.id
								ret.revision = obj.revision
								ret.name = obj.name
								ret.brand = obj.brand
								ret.scope = obj.scope
								ret.centerx = obj.centerx.toInt()
								ret.centery = obj.centery.toInt()
								val  dropData = ArrayList<Double>()
								// For example "0.5,1.2" gives [0.5, 1.2]; an empty or non-numeric
								// piece throws NumberFormatException, which fails the whole update
								// through the catch below.
								for(s in obj.dropData.split(",")) {
									dropData.add(s.toDouble())
								}

								ret.dropData = dropData
								// When yposData is absent the field keeps whatever default
								// ABReticle gives it.
								if(obj.yposData != null) {
									val  yposData = ArrayList<Int>()
									for(s in obj.yposData!!.split(",")) {
										yposData.add(s.toInt())
									}

									ret.yposData = yposData
								}
								ret.reticle = obj.reticle
								ret.scopeunits = obj.scopeunits
								ret.ppm = obj.ppm.toDouble()
								ret.min_zoom = obj.min_zoom?.toDouble()
								ret.max_zoom = obj.max_zoom?.toDouble()
								ret.base_zoom = obj.base_zoom?.toDouble()
								ret.tags = obj.tags
								// Only the value 1 counts as active; every other number gives
								// false.
								ret.active = (obj.active == 1)
								ret.isSecondFocalPlane = obj.isSecondFocalPlane
								out.add(ret)
							}

							// Replaces the entire stored library and its version in one call.
							save(out.toList(), response.FileVersion)
							val  intent = Intent()
							intent.action = ACTION_RETICLESUPDATED
							context.sendBroadcast(intent)
						}
						else {
							val  intent = Intent()
							intent.action = ACTION_RETICLESUPDATEFAILED
							context.sendBroadcast(intent)
						}
					}
					else {
						val  intent = Intent()
						intent.action = ACTION_RETICLESUPDATEFAILED
						context.sendBroadcast(intent)
					}
				}
				catch(ex: Exception) {
					val  error = ex.localizedMessage
					val  intent = Intent()
					intent.action = ACTION_RETICLESUPDATEFAILED
					context.sendBroadcast(intent)
				}
			}
			else {
				val  intent = Intent()
				intent.action = ACTION_RETICLESUPDATEFAILED
				context.sendBroadcast(intent)
			}
		}
	}
	/**
	 * A reported length of 1000 with 800 bytes copied returns false; when the server reports no
	 * length (-1) any byte count is accepted.
	 */
	private fun downloadFile(url: String, outputFile: File): Boolean  {
		try {
			val  u = URL(url)
			val  conn = u.openConnection()
			val  contentLength = conn.getContentLength()

			val  copied = DataInputStream(conn.getInputStream()).use { stream ->
				DataOutputStream(FileOutputStream(outputFile)).use { fos ->
					val  count = stream.copyTo(fos)
					fos.flush()
					count
				}
			}

			if(contentLength >= 0 && copied != contentLength.toLong()) {
				return false
			}

			return true
		}
		catch (e: IOException) {
			return false
		}
	}	
	/**
	 * Yields 0 when nothing was saved or reading fails, so any positive remote version counts as
	 * newer.
	 */
	fun getLocalVersion(): Int  {
		try {
			return preferences().getInt(PREFS_VERSION, 0)
		}
		catch(ex: Exception) {
			return 0
		}
	}
	/**
	 * Resetting the version to 0 makes the next checkForUpdate offer an update.
	 */
	fun clearLocal()  {
		save(emptyList(), 0)
	}
	/**
	 * Searches the tag-filtered list, so a reticle excluded by filterTags is not found by id.
	 */
	fun getReticleByID(id: Int): ABReticle? {
		for (ret in localReticles()) {
			if (ret.id.equals(id)) {
				return ret
			}
		}
		return null
	}
	/**
	 * "hunting, long" splits into "hunting" and " long"; the spaces are trimmed during matching.
	 */
	fun localReticles(): List<ABReticle>  {
		if(filterTags.length == 0)
			return localReticles(emptyList())
		else
			return localReticles(filterTags.split(","))
	}
	
	fun localReticles(withTags: List<String>): List<ABReticle>  {
		// Preferences are parsed only while the shared cache is empty; after that, changes reach
		// readers only through save or cache.
		if((localData == null)) {
			val  jsons = preferences().getString(PREFS, "")
			if(jsons != null && jsons != "") {
				val  gson = Gson()
				val  itemType = object: TypeToken<List<ABReticle>>() {}.type
				localData = gson.fromJson<List<ABReticle>>(jsons, itemType)
			}
		}

		if((localData == null)) {
			localData = emptyList()
		}

		// Each call returns a new list, but the ABReticle objects in it are shared with the cache.
		val  reticles = localData!!.toMutableList()
		if(withTags.size == 0) {
			return reticles
		}
		else {
			val  ret = ArrayList<ABReticle>()
			// a reticle is kept only if its tags contain every requested tag
			outer@ for(reticle in reticles) {
				for(s in withTags) {
					// The match is a case-insensitive substring test on the tags string, so the
					// tag "long" also keeps a reticle tagged "Longrange".
					if(!((reticle.tags != null) && reticle.tags!!.contains(s.trim(), true))) {
						continue@outer
					}
				}
				ret.add(reticle)
			}

			return ret
		}

	}
	
	/**
	 * True means the reticle is excluded: the filter is non-empty and none of name, brand, reticle
	 * or scope contains it, ignoring case.
	 */
	fun isFiltered(filter: String?, reticle: ABReticle): Boolean  {
		return filter != null && filter != "" && !reticle.name.contains(filter, true) && !reticle.brand.contains(filter, true) && !reticle.reticle.contains(filter, true) && !reticle.scope.contains(filter, true)
	}
	fun getReticleBrands(): ArrayList<RLReticleData>  {
		return getReticleBrands(null)
	}
	/**
	 * Counts reticles per brand, giving subtitles such as "1 Reticle" or "3 Reticles"; brand keys
	 * are grouped with case-sensitive matching.
	 */
	fun getReticleBrands(filter: String?): ArrayList<RLReticleData>  {
		val  reticles = localReticles()
		val  ret = ArrayList<RLReticleData>()
		val  list = LinkedHashMap<String, Int>()
		for(reticle in reticles) {
			if(!isFiltered(filter, reticle)) {
				if(!list.containsKey(reticle.brand)) list.put(reticle.brand, 0)
				list.put(reticle.brand, list[reticle.brand]!! + 1)
			}
		}

		for(brand in list.keys) {
			val  type = if ((list[brand]!! > 1)) "Reticles" else "Reticle"
			val  subtitle = String.format("%d %s", list[brand], type)
			ret.add(RLReticleData(brand, subtitle))
		}

		ret.sortWith(StringCompareDown())
		return ret
	}
	fun getScopesByBrand(brand: String): ArrayList<RLReticleData>  {
		return getScopesByBrand(brand, null)
	}
	/**
	 * Brand matching here ignores case; each scope row carries the id of the last reticle found in
	 * that scope.
	 */
	fun getScopesByBrand(brand: String, filter: String?): ArrayList<RLReticleData>  {
		val  reticles = localReticles()
		val  ret = ArrayList<RLReticleData>()
		val  list = LinkedHashMap<String, MutableList<Int>>()
		for(reticle in reticles) {
			if(reticle.brand.equals(brand, true) && !isFiltered(filter, reticle)) {
				if(!list.containsKey(reticle.scope)) list.put(reticle.scope, ArrayList<Int>())
				list[reticle.scope]?.add(reticle.id)
			}
		}

		for((key, value) in list) {
			val  reticleIDs = value
			val  type = if ((reticleIDs.size > 1)) "Reticles" else "Reticle"
			val  item = RLReticleData(key, String.format("%d %s", reticleIDs.size, type))
			item.reticleID = reticleIDs.last()
			ret.add(item)
		}

		ret.sortWith(StringCompareDown())
		return ret
	}
	fun getScopesByBrandAndScope(brand: String, scope: String): ArrayList<RLReticleData>  {
		return getScopesByBrandAndScope(brand, scope, null)
	}
	fun getScopesByBrandAndScope(brand: String, scope: String, filter: String?): ArrayList<RLReticleData>  {
		val  reticles = localReticles()
		val  ret = ArrayList<RLReticleData>()

		val  items = ArrayList<ABReticle>()
		for(reticle in reticles) {
			// Brand and scope must match exactly here, including case.
			if(reticle.brand == brand && reticle.scope == scope && !isFiltered(filter, reticle))
				items.add(reticle)
		}
		for(reticle in items) {
			// Zooms are printed without decimals, so 4.0 and 16.0 give "4x - 16x".
			val  item = RLReticleData(reticle.name, String.format("%.0fx - %.0fx", reticle.min_zoom, reticle.max_zoom))
			item.reticleID = reticle.id
			ret.add(item)

		}
		ret.sortWith(StringCompareDown())
		return ret
	}	
	/**
	 * The cache is set directly, so readers see the new list even before the asynchronous apply
	 * calls have been written.
	 */
	fun save(data: List<ABReticle>, version: Int)  {
		editPreferences().putString(PREFS, Gson().toJson(data)).apply();
		editPreferences().putInt(PREFS_VERSION, version).apply();
		cache(data)
	}
	fun cache(data: List<ABReticle>)  {
		localData = data
	}
	
	class StringCompareDown: RLReticleDataComparator() {
		override fun compare(o1: RLReticleData, o2: RLReticleData): Int  {
			return compareTitle(o1, o2)
		}
	}
}
