package app.calvarix.ui;

/** Gives the control view the parameters of a video to load; the view asks it nothing yet. */
public interface VdoParamsGenerator {
}
