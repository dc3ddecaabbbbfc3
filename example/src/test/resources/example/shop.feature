@shop @team-web
Feature: Shop checkout
  Customers fill a cart and pay for it.
  Prices are in euros.

  @area-cart @smoke
  Scenario: Cart total from the catalogue
    Given the catalogue:
      | item | price |
      | pen  | 10    |
      | book | 20    |
    When the order request is:
      """json
      {"customer": "ana", "items": ["pen", "book"], "express": false}
      """
    Then the total is 30
    And a receipt is attached

  @area-cart
  Scenario: Wrong total after a discount
    Given the catalogue:
      | item | price |
      | pen  | 10    |
      | book | 15    |
    Then the total is 30
    And a receipt is attached

  @area-payment
  Scenario: Wrong total with a voucher
    Given the catalogue:
      | item | price |
      | pen  | 25    |
    Then the total is 30

  @area-payment @slow
  Scenario: Checkout with a full log
    Given the catalogue:
      | item | price |
      | pen  | 10    |
    When checkout takes a while
    Then the full log is attached
