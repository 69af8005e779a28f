/*
 * Attaches a ReservedView through the base presenter and sends no requests.
 */
package com.quariria.customer.presenter;

import com.quariria.customer.view.ReservedView;

public class ReservedPresenter extends BasePresenter<ReservedView>  {

}
