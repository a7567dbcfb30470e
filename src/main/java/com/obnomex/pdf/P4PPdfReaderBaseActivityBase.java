package com.obnomex.pdf;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the framework's reader activities that read their issue's extras themselves (the HTML reader); an
 * AppCompatActivity, as the rating prompt follows such screens.
 */
public abstract class P4PPdfReaderBaseActivityBase extends AppCompatActivity
{
}
