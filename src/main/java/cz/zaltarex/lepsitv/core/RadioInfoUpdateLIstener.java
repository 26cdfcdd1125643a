/*
 * Package-private callback whose single method receives an updated RadioInfo.
 */
package cz.zaltarex.lepsitv.core;

import cz.zaltarex.lepsitv.model.RadioInfo;

interface RadioInfoUpdateLIstener {
      void onRadioInfoUpdate(RadioInfo info);
}
