package com.ixnonor.vocabulary.ui.activities

import android.app.Activity

// The home screen; a tapped notification opens it with the extra "deeplink".
class HomeActivity : Activity()
