/*
 * Named HashMapNull type that FaceUploadFunction takes as the upload form fields.
 */
package com.meltatec.children.activity

import com.meltatec.children.networks.HashMapNull

class FaceUploadMap:HashMapNull()
