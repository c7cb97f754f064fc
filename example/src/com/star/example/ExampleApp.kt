package com.star.example

import com.star.dot.base.DotDataApplication

/** The host app's Application: extending DotDataApplication is all the SDK asks of it. */
class ExampleApp : DotDataApplication()
