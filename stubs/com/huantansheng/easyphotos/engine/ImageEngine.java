/*
 * Stand-in for EasyPhotos' image loading engine (com.huantansheng.easyphotos, not served on Maven
 * Central). The stand-in album is the platform's own picker, which draws its own thumbnails, so
 * no member of the engine is called; the type only carries the app's engine to createAlbum.
 */
package com.huantansheng.easyphotos.engine;

public interface ImageEngine {
}
