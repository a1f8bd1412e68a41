package e;

import androidx.activity.ComponentActivity;

/** The base of screens that take activity results through registerForActivityResult. */
public class BaseActivity extends ComponentActivity
{
}
