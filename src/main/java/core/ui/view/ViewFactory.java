package core.ui.view;

import android.view.View;

/**
 * Callback that builds or fills the view for one data item.
 */
public interface ViewFactory {
	/**
	 * Método que constroi uma linha/célula da tabela
	 * @param controller referencia o controller que chamou o método
	 * @param args Descreve o modelo e a visão
	 * @return View Objeto de visão
	 */
	View createView(Object controller, ViewContext args);
}
