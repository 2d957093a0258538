package com.norronix.app.ui.screens
