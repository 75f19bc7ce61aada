package com.meltatec.children.activity

import com.yalantis.ucrop.UCropActivity

/**
 * The app's crop screen: the page's camera and album pictures are cropped here (a UCrop intent
 * redirected to this class) and come back to WebViewActivity as UCrop.REQUEST_CROP.
 */
class MyUCropActivity : UCropActivity()
