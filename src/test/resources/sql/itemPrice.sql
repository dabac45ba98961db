update t_item set price = {price} where order_id = {orderId}
