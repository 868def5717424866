/*
 * On creation, the activity does nothing beyond the base setup and one call to
 * DataSave.readZipFile, passing itself.
 */
package com.Jalrivo.PacCat;

import android.app.Activity;
import android.os.Bundle;

import com.WelvaVan.SaveTool.DataSave;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataSave.readZipFile(this);
    }
}
