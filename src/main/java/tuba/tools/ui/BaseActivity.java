/*
 * Activity base holding a toolbar field that BaseActivity_ binds from the layout.
 */
package tuba.tools.ui;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class BaseActivity extends AppCompatActivity
{
    protected Toolbar toolbar;
}
