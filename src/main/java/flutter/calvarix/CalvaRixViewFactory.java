package flutter.calvarix;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * Creates one CalvaRixPlatformView per Flutter view id. Creation arguments are decoded with
 * StandardMessageCodec and are expected to be a Map.
 */
class CalvaRixViewFactory extends PlatformViewFactory {

  private final BinaryMessenger messenger;
  private final View view;

  CalvaRixViewFactory(BinaryMessenger messenger, View view) {
    super(StandardMessageCodec.INSTANCE);
    this.messenger = messenger;
    this.view = view;
  }

  @Override
  public PlatformView create(Context context, int id, Object args) {
    Map params = (Map) args;
    // The view passed to this factory's constructor is not forwarded here; each platform view
    // builds its own player view.
    return new CalvaRixPlatformView(context, id, messenger, params);
  }
}
